package com.raltarel.qp.util.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to replace text/values in files
 * 
 *
 */
public class Replace {
    private static final Logger log = LoggerFactory.getLogger(Replace.class);

    /**
     * Replace oldValue with newValue in file if there exists any line matching the old file content after removing white space in both
     * file content and oldValue.
     * 
     * @param filePath
     * @param oldValue
     * @param newValue
     * @return
     */
    public static boolean replaceValueInFile(String filePath, String oldValue, String newValue) {
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put(oldValue, newValue);
        return replaceValuesInFile(filePath, replaceMap);
    }
    
    /**
     * Replace oldValue with newValue in file if there exists any line matching the old file content after removing white space in both
     * file content and oldValue. 
     * 
     * @param filePath
     * @param oldNewValueMap Old value to new value map
     * @return
     */
    public static boolean replaceValuesInFile(String filePath, Map<String,String> oldNewValueMap) {
        return replaceValuesInFile(filePath, oldNewValueMap, false);
    }
    
    /**
     * Replace oldValue with newValue within every line of the file containing oldValue; the rest of the line is kept.
     * 
     * @param filePath
     * @param oldValue
     * @param newValue
     * @return
     */
    public static boolean replaceInlineValueInFile(String filePath, String oldValue, String newValue) {
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put(oldValue, newValue);
        return replaceInlineValuesInFile(filePath, replaceMap);
    }
    
    /**
     * Replace oldValue with newValue within every line of the file containing oldValue; the rest of the line is kept.
     * 
     * @param filePath
     * @param oldNewValueMap Old value to new value map
     * @return
     */
    public static boolean replaceInlineValuesInFile(String filePath, Map<String,String> oldNewValueMap) {
        return replaceValuesInFile(filePath, oldNewValueMap, true);
    }
    
    /**
     * Replace oldValue with newValue in file if there exists any line containing oldValue or startsWithValue.
     * 
     * @param filePath
     * @param oldNewValueMap Old value to new value map
     * @param inline if true, "contains" is used and only the old value inside the line is replaced.
     *               if false, the whole line is replaced when it starts with the old value after removing spaces from both.
     * @return
     */
    public static boolean replaceValuesInFile(String filePath, Map<String,String> oldNewValueMap, boolean inline) {
        File f = new File(filePath);
        String updatedContent = "";
        boolean isOldValuePresentInFile = false;
        try {
            // The whole file is read and always rewritten, even when nothing matched; the result
            // is true unless reading or writing throws.
            String content = FileUtils.readFileToString(f);
            Scanner scanner = new Scanner(content);
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Only space characters are stripped, from both line and key; tabs still count in
                // the prefix match.
                String lineWithoutSpaces = line.replaceAll(" ", "");
                String replacedValue = line;
                // With several keys, each is tried on every line in map iteration order: inline
                // replacements stack, while a later whole-line match overwrites an earlier one.
                for (String key:oldNewValueMap.keySet()) {
                    String oldValue = key.replaceAll(" ", "");
                    String newValue = oldNewValueMap.get(key);
                    
                    if(inline) {
                        // The test runs on the original line, but the replacement applies to the
                        // text already changed by earlier keys.
                        if(line.contains(key)) {
                            isOldValuePresentInFile = true;
                            //Only replace old value, using contains
                            replacedValue = replacedValue.replace(key, newValue);
                            String debugMessage = "Replace, file="+filePath+", line ("+line+") matches ("+key+") replacing with ("+replacedValue+")";
                            log.debug(debugMessage);
                        }
                    }
                    else if(lineWithoutSpaces.startsWith(oldValue)) {
                        isOldValuePresentInFile = true;
                        String debugMessage = "Replace, file="+filePath+", replacing line ("+line+") with ("+newValue+")";
                        log.debug(debugMessage);
                        replacedValue = newValue;
                    }
                }
                
                // Lines are rejoined with the platform separator, so original line endings are
                // replaced and the file always ends with one.
                updatedContent = updatedContent+replacedValue+System.lineSeparator();
            }
            if (!isOldValuePresentInFile) {
                log.debug("Value to replace not found {} in file {}",getMapAsString(oldNewValueMap), filePath);
            }
            FileUtils.writeStringToFile(f, updatedContent);
            return true;
        } catch (IOException e) {
            log.error("Error replacing values ({}) in file [{}], error: {}", getMapAsString(oldNewValueMap), filePath, e.getMessage());
            return false;
        }
    }
    
    public static String replaceText(String contents, String regexp, String replacement) {
        // MULTILINE lets ^ and $ match at each line; DOTALL lets . cross newlines.
        Pattern pattern = Pattern.compile(regexp, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(contents);
        // The find is only for the warning; replaceAll resets the matcher and replaces every
        // match, or returns the contents unchanged. In the replacement, $ and backslash are
        // special.
        if (!matcher.find()) {
        	log.warn("Regexp did not match expected pattern in contents. Regexp: [{}]", regexp);
        }
        return matcher.replaceAll(replacement);            
    }
    
    private static String getMapAsString(Map<String, String> map) {
        // Produces e.g. {'a' -> '1','b' -> '2'}; an empty map gives {''}.
        StringBuilder builder=new StringBuilder(map.size()*40);
        builder.append("{'");
        boolean first=true;
        for(String key:map.keySet()) {
            if(!first)
                builder.append("','");
            builder.append(key);
            builder.append("' -> '");
            builder.append(map.get(key));
            first=false;
        }
        builder.append("'}");
        return builder.toString();
    }

}
