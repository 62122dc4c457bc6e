package com.raltarel.qp.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites text files line by line, replacing lines chosen by prefix.
 */
public class ReplaceInFileUtil {

    private static final Logger log = LoggerFactory.getLogger(ReplaceInFileUtil.class);

    public static final String NEW_LINE_AS_LF = "\n";

    /**
     * Replaces lines that starts with String prefix in file. Each prefix will be replaced with its value. 
     * Replaced file will use LF as line ending, also on Windows systems. 
     * 
     * @param fileName file to update
     * @param prefixAndNewLineValueMap line prefixes and the lines replacing them
     */
    public static void replaceLineStartingWithPrefix(String fileName, Map<String, String> prefixAndNewLineValueMap) {

        StringBuilder updatedContent = new StringBuilder();
        try (Scanner inFile = new Scanner(new FileReader(fileName))) {
            while (inFile.hasNext()) {
                // nextLine strips the line terminator and one LF is added back per line, so CRLF
                // input is written with LF endings.
                String fileLine = inFile.nextLine();
                updatedContent = appendLineOrNewLineIfPrefixMatch(updatedContent, fileLine, prefixAndNewLineValueMap);
            }
        } catch (FileNotFoundException e) {
            log.error(MessageFormat.format("Error replacing lines ({0}) in file [{1}], error: {2}", prefixAndNewLineValueMap.toString(), fileName, e.getMessage()));
        }
        writeResultToFile(fileName, updatedContent);
    }

    /**
     * Appends line to the StringBuilder if the line is not matched by any of the prefixes,
     * appends replacement String if line is matched.
     */
    static StringBuilder appendLineOrNewLineIfPrefixMatch(StringBuilder updatedContent, String fileLine, Map<String, String> prefixAndNewValueMap) {
        boolean lineFound = false;
        for (String prefix : prefixAndNewValueMap.keySet()) {
            if (fileLine.startsWith(prefix)) {
                updatedContent.append(prefixAndNewValueMap.get(prefix));
                lineFound = true;
            }
        }
        if (!lineFound) {
            updatedContent.append(fileLine);
        }
        // Add new line as LF 
        updatedContent.append(NEW_LINE_AS_LF); 
        return updatedContent;
    }

    private static void writeResultToFile(String fileName, StringBuilder newFileContent) {
        try {
            // Overwrites the whole file using the platform default encoding, which is also what
            // FileReader reads with.
            FileUtils.writeStringToFile(new File(fileName), newFileContent.toString());
        } catch (IOException e) {
            log.error(MessageFormat.format("Unable to write file [{0}], error: {1}", fileName, e.getMessage()));
        }
    }
}
