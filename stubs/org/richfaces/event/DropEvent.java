// Stand-in for the RichFaces 3.3 drag-and-drop event (no artifact on Maven Central): what was dragged,
// of which type, and where it was dropped, the members that 036_surfaceexplorer uses.
package org.richfaces.event;

import java.util.EventObject;

public class DropEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String dragType;
    private final Object dragValue;
    private final Object dropValue;

    public DropEvent(Object source, String dragType, Object dragValue, Object dropValue) {
        super(source);
        this.dragType = dragType;
        this.dragValue = dragValue;
        this.dropValue = dropValue;
    }

    public String getDragType() {
        return dragType;
    }

    public Object getDragValue() {
        return dragValue;
    }

    public Object getDropValue() {
        return dropValue;
    }
}
