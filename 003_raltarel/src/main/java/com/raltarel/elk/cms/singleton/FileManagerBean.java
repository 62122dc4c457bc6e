/*
 * Finds files by name suffix in a directory, writes byte arrays to a path, and moves an uploaded
 * temporary file into a target directory. saveTempFile builds the target from fileDir plus an
 * optional subPath, reduces the given name to its last path segment, and copies only when the
 * canonical target lies under fileDir. The temporary file is then deleted. The bean keeps no state
 * between calls.
 */
package com.raltarel.elk.cms.singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * <p>
 * This class finds files in a directory and saves files to disk.
 */
@Stateless
public class FileManagerBean implements FileManager {

    @Override
    public List<String> getFilenames(File directory, List<String> acceptedFileTypes) {
        List<String> fileList = new ArrayList<String>();

        // Matching ignores case, so an accepted type "PNG" also selects "photo.png".
        FilenameFilter filter = new SuffixFileFilter(acceptedFileTypes, IOCase.INSENSITIVE);
        String[] filteredFiles = directory.list(filter);
        // File.list returns null when the directory is not a directory or cannot be read; the
        // empty list is kept then, otherwise a fixed-size list backed by the array is returned.
        if (filteredFiles != null) {
            fileList = Arrays.asList(filteredFiles);
        }

        return fileList;
    }

    @Override
    public void saveFile(String filePath, byte[] data) throws IOException {
        File f = new File(filePath);
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(data);
        } finally {
            // The finally block closes the stream even when write throws; the exception still
            // reaches the caller.
            fos.close();
        }
    }

    @Override
    public boolean saveTempFile(File tmpFile, String filename, String subPath, String fileDir) {
        File baseDir = new File(fileDir);
        if (null != subPath && subPath.length() > 0) {
            // subPath is joined with no separator before it, so fileDir must already end with one:
            // "/img/" plus "news" gives "/img/news/".
            fileDir = fileDir + subPath + "/";
        }
        filename = cleanFileName(filename);
        File dir = new File(fileDir);
        File mediaFile = new File(dir, filename);
        // The source is opened before the containment check, so a missing tmpFile ends in the
        // IOException branch and returns false.
        try (InputStream inStream = new FileInputStream(tmpFile)) {
            // Containment is checked against baseDir, which is fileDir without subPath, so a
            // subPath is accepted as long as the canonical target stays under fileDir.
            if (!isInsideDirectory(baseDir, mediaFile)) {
                return false;
            }
            try (OutputStream outStream = new FileOutputStream(mediaFile)) {
                byte[] buffer = new byte[1024];

                int length;
                //copy the file content in bytes
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                // The temporary file is deleted only after the copy loop has finished; delete's
                // result is not checked.
                tmpFile.delete();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // The trailing separator keeps a sibling with the same prefix out: with base "/data/img",
        // "/data/img2/a.png" fails "/data/img/".
        String base = baseDir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The last backslash wins over any slash: "C:\docs\a.png" gives "a.png", "up/a.png" gives
     * "a.png", a bare name is returned unchanged.
     */
    private String cleanFileName(String filename) {
            // strip path, so we only get file name
            if (filename.lastIndexOf("\\") != -1) {
                return filename.substring(filename.lastIndexOf("\\") + 1);
            } else if (filename.lastIndexOf("/") != -1) {
                return filename.substring(filename.lastIndexOf("/") + 1);
            } else {
                return filename;
            }
    }
}
