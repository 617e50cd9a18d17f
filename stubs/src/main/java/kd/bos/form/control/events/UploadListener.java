// Stands in for the platform's upload listener: a plugin hears through it that a user uploaded files into a control.
package kd.bos.form.control.events;

public interface UploadListener {

    /**
     * The files are in the temp-file cache; the event names their URLs.
     */
    void afterUpload(UploadEvent e);
}
