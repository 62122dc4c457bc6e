/*
 * Builds product version text from the Build-Version attribute of a JAR manifest. getVersion maps
 * a known archive name to a product label and asks getManifestProperty for the attribute. That
 * lookup uses findJarfile to locate the JAR holding the Version class, turning the class's
 * resource URL into a file path, and then reads the manifest's main attributes.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.core.lic.Version;

import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the product version from the jar-file MANIFEST
 * 
 * 
 */
public class ProductVersionUtil {

    /**
     * Method to get the build version
     * @param archiveName
     * @return String build-version
     */
    public static String getBuildVersion(String archiveName) {
        return getManifestProperty(archiveName, "Build-Version");
    }

    /**
     * Method to get version info of the products
     *
     * @return String build-version
     */
    public static String getVersion(String archiveName) {

        String productName = "unknown product";

        // Only these two exact archive names get a product label; any other name, or null, keeps
        // "unknown product".
        if (null != archiveName) {
            if (archiveName.equals("qSystem.ear")) {
                productName = "QP Central";
            } else if (archiveName.equals("jiql.war")) {
                productName = "QP Agent";
            }
        }

        final String manifestVersion = getManifestProperty(archiveName, "Build-Version");
        final String version;

        // A null attribute and an empty one both lead to the not-found text, e.g. "Could not find
        // a build version for QP Agent. Archive for QP Agent missing in deploy folder?".
        if (null != manifestVersion && !"".equals(manifestVersion)) {
            version = "Running " + productName + " version: " + manifestVersion;
        } else {
            version = "Could not find a build version for " + productName + ". " + "Archive for " + productName + " missing in deploy folder?";
        }
        return version;
    }

    /**
     * Gets a Manifest property with a specified name from the archive the {@link Version} class was loaded from.
     * 
     * @param archiveName a JAR archive filename
     * @param name the name of the Java Manifest property
     * @return the property value from the Java Manifest. <code>null</code> if not found.
     * 
     */
    public static String getManifestProperty(String archiveName, final String name) {

        JarFile jf = null;
        try {
            // The manifest always comes from the archive that holds the Version class, located
            // through that class's resource URL.
            jf = findJarfile(Version.class);
            if (jf == null) {
                return null;
            }
            Manifest manifest = jf.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            // Returns null when the main attributes have no entry with this name; a failure to
            // open the archive also gives null instead of an exception.
            return attributes.getValue(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Get the JarFile calling class was loaded from.
     * 
     * @param c A Java Class
     * @return the JarFile, or <code>null</code> if the Class was not loaded from a Jar file
     * @throws IOException if the Jar file could not be opened
     */
    private static JarFile findJarfile(final Class<?> c) throws IOException {

        // Guess the name of the class file (can be found in the class loader)
        String classname = c.getName();
        // Version's name becomes an absolute resource path, e.g.
        // "/com/raltarel/qp/core/lic/Version.class". The leading slash makes getResource resolve
        // it from the class path root rather than relative to the class's package.
        classname = "/" + classname.replaceAll("\\.", "/") + ".class";

        URL url = c.getResource(classname);
        String urlString = urlToFilePath(url);

        // Magic String "jar:" used by URL handler to indicate a Jar file
        if (urlString.startsWith("jar:")) {
            // Strip out only the file path
            String filename = urlString.substring(9, urlString.indexOf('!'));
            // For a URL such as "jar:file:/opt/app/lib/qp.jar!/com/.../Version.class", the first
            // nine characters ("jar:file:") and everything from "!" onward are cut away, leaving
            // "/opt/app/lib/qp.jar". A class loaded from a directory has no jar: prefix and yields
            // null.
            return new JarFile(filename);
        } else {
            return null;
        }
    }
    
    
    
    /**
     * Convert a URL to a decoded file path string.
     * 
     * @param url
     * @return
     */
    static String urlToFilePath(final URL url) {
        // The URL's full string form, scheme included, is passed through FileUtil.decodeUrl, and
        // findJarfile checks the result for the jar: prefix.
        return FileUtil.decodeUrl(url.toString());
    }

}
