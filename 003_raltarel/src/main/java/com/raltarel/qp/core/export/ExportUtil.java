/*
 * Static helpers that write JSON to ".json" zip entries and read such files back from an unpacked
 * import directory. Jackson converts between objects and JSON, with a new ObjectMapper created on
 * each call. IO and mapping failures are wrapped in QException with a code.
 */
package com.raltarel.qp.core.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for writing JSON zip entries and reading JSON import files.
 */
public class ExportUtil {

    /**
     * The same charset name is used for encoding when writing and decoding when reading, so text
     * round-trips unchanged.
     */
    private static final String UTF_8 = "UTF-8";

    public static void addZipEntry(ZipOutputStream zipOutStream, String name, byte[] data) throws QException {
        // ".json" is appended here, so callers pass the bare name: "users" becomes the entry
        // "users.json".
        ZipEntry zipEntry = new ZipEntry(name + ".json");
        try {
            // The entry is closed before returning, so the next call can start a new entry; the
            // caller still owns the stream and must finish and close it.
            zipOutStream.putNextEntry(zipEntry);
            zipOutStream.write(data);
            zipOutStream.closeEntry();
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1065, new String[]{e.getMessage()});
        }
    }

    public static String readJsonFromFile(String importDir, String fileName) throws QException {
        // Plain string concatenation, so importDir must end with a separator: "/tmp/imp/" and
        // "users" give "/tmp/imp/users.json".
        File f = new File(importDir + fileName + ".json");
        String json = null;
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            json = new String(bytes, UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        } catch (FileNotFoundException e) {
            throw new QException(QExceptionCode.E1064, new String[]{importDir + fileName, e.getMessage()});
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1061, new String[]{importDir + fileName, e.getMessage()});
        }
        return json;
    }

    public static void addZipEntryObject(ZipOutputStream zipOutStream, String name, Object dataSource) throws QException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // A null source writes a zero-byte entry, which getImportFromZipFile later reads back
            // as null.
            String jsonData = "";
            if (dataSource != null) {
                jsonData = objectMapper.writeValueAsString(dataSource);
            }
            addZipEntry(zipOutStream, name, jsonData.getBytes(UTF_8));
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1001, new String[]{e.getMessage()});
        }
    }

    public static String getJsonFromObject(Object object) throws QException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new QException(QExceptionCode.E1002, new String[]{e.getMessage()});
        }
    }

    /**
     * Returns null for a missing or empty file; otherwise Jackson maps the JSON to clazz, and a
     * parse failure, being an IOException, becomes E1002.
     */
    public static <T> T getImportFromZipFile(String importDir, String filename, Class<T> clazz) throws QException {
        try {
            String json = readJsonFromFile(importDir, filename);
            ObjectMapper objectMapper = new ObjectMapper();
            if (json == null || json.equals("")) {
                return null;
            } else {
                return objectMapper.readValue(json, clazz);
            }
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1002, new String[]{e.getMessage()});
        }
    }
}
