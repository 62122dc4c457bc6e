// Stand-in for the ajax4jsf 3.3 view handler (no artifact on Maven Central): it hands every call to the
// view handler it wraps, with the constructor and members that 036_surfaceexplorer uses.
package org.ajax4jsf.application;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;

public class AjaxViewHandler extends ViewHandlerWrapper {

    private final ViewHandler parent;

    public AjaxViewHandler(ViewHandler parent) {
        this.parent = parent;
    }

    @Override
    public ViewHandler getWrapped() {
        return parent;
    }
}
