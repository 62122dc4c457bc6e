// Stand-in for the RichFaces 3.3 uploaded file (no artifact on Maven Central): the file saved on disk and
// the name the client gave it, the members that 036_surfaceexplorer uses.
package org.richfaces.model;

import java.io.File;

public class UploadItem {

    private final String fileName;
    private final File file;

    public UploadItem(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }
}
