package kd.bos.mc.core.upgrade;

import java.util.List;

/**
 * A segment made of child steps run in order.
 */
public interface Steps {

    List<Step> steps();
}
