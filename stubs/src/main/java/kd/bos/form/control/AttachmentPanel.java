// Stands in for the platform's attachment panel: the control a user uploads files through. The file goes to the
// temp-file cache and the upload listeners hear its URL.
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /**
     * Uploads a file as a user would.
     */
    public void upload(String name, InputStream in) throws IOException {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200);
        UploadEvent event = new UploadEvent(this, new Object[]{url});
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.afterUpload(event);
        }
    }
}
