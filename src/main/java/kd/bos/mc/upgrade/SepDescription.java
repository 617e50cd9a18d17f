/*
 * Form plugin that, once new form data is created, shows the text passed in as the "markdown"
 * custom parameter in the markdownap control.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SepDescription extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		String markdownText = (String) getView().getFormShowParameter().getCustomParam("markdown");
		Markdown markdownap = (Markdown) getControl("markdownap");
		markdownap.setText(markdownText);
	}

}
