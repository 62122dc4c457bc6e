// Stand-in for the RichFaces 3.3 upload event (no artifact on Maven Central): the component that received
// a file and the uploaded item, the members that 036_surfaceexplorer uses.
package org.richfaces.event;

import java.util.EventObject;

import org.richfaces.model.UploadItem;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final UploadItem uploadItem;

    public UploadEvent(Object source, UploadItem uploadItem) {
        super(source);
        this.uploadItem = uploadItem;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }
}
