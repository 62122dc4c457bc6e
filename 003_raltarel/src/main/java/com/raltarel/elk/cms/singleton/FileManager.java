package com.raltarel.elk.cms.singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ejb.Local;

/**
 * <p>
 * This class contains methods for saving files.
 */
@Local
public interface FileManager {

    /**
     * Get the names of all files with the specified extension in the provided
     * directory.
     *
     * @param directory the directory to scan
     * @param acceptedFileTypes list of extensions/types to filter out
     * @return list of filenames, empty if none are found
     */
    List<String> getFilenames(File directory, List<String> acceptedFileTypes);

    /**
     * Saves a file to disk
     *
     * @param filePath the path including the filename to save the file to.
     * @param data the data to persist.
     * @throws IOException if something goes wrong.
     */
    public void saveFile(String filePath, byte[] data) throws IOException;

    /**
     * Copies tmpFile into imageDir, or into imageDir + subPath + "/" when subPath is non-empty,
     * keeping only the last segment of filename. Returns false on failure or when the target would
     * leave imageDir.
     */
    public boolean saveTempFile(File tmpFile, String filename, String subPath, String imageDir);
}
