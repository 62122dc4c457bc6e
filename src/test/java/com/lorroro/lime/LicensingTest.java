/*
 * Checks that Licensing.start refuses to start with a missing product file, with a product file
 * the server key does not accept, or with a null or unusable key. It also checks that stop fails
 * before any start and that a missing data source name is rejected. The key comes by reflection
 * from LimeSingletonBean, so the tests use whatever key that bean holds. Product files are written
 * into a TemporaryFolder that is renewed for each test. refused calls start and demands the exact
 * exception class.
 */
package com.lorroro.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;

/** Starting the licence library the way the central server does, with a product file it must refuse. */
public class LicensingTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The server key the central server starts licensing with. */
    private static String serverKey() throws Exception {
        // Reflection reads the private static constant, so renaming the class or the field breaks
        // these tests at run time rather than at compile time.
        Field f = Class.forName("com.raltarel.qp.sysadm.lic.singleton.LimeSingletonBean").getDeclaredField("SERVER_PUBLIC_KEY");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** A product file in the library's layout whose signature is not the server's. */
    private File unsignedProductFile() throws Exception {
        // The XML is gzipped first. The try-with-resources closes the gzip stream so its trailer
        // is written before zipped is read below.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("<limedefault><product><identifier>P</identifier></product></limedefault>".getBytes("UTF-8"));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The file body is a four-byte header, then a 128-byte block left all zero, then the
        // compressed XML.
        data.write(new byte[] { (byte) 128, 0, 0, 0 });
        data.write(new byte[128]);
        data.write(zipped.toByteArray());
        File file = dir.newFile("license_product.txt");
        // The body is written as Base64 text encoded in UTF-16LE, two bytes per character.
        Files.write(file.toPath(), Base64.getEncoder().encodeToString(data.toByteArray()).getBytes(Charset.forName("UTF-16LE")));
        return file;
    }

    /**
     * assertEquals on getClass demands the exact type, so a subclass of the expected exception
     * fails. fail throws an AssertionError, which is an Error, so catch Exception does not swallow
     * it.
     */
    private void refused(File product, String key, Class<? extends Exception> expected) throws Exception {
        try {
            Licensing.start(product, key, "java:/jdbc/qp_central", true);
            fail("licensing started");
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void refusesToStartWithoutTheProductFile() throws Exception {
        // The file is only named inside the empty temporary folder and never created.
        refused(new File(dir.getRoot(), "license_product.txt"), serverKey(), FailedToOpenDefaultFile.class);
    }

    @Test
    public void refusesAProductFileNotSignedByTheServerAndAMissingOrBrokenServerKey() throws Exception {
        File product = unsignedProductFile();
        // The same unsigned file gives FailedToOpenDefaultFile under the bean's key, but
        // InvalidPublicKeySent when the key is null or a string that is not a usable key.
        refused(product, serverKey(), FailedToOpenDefaultFile.class);
        refused(product, null, InvalidPublicKeySent.class);
        refused(product, "bm90IGEga2V5", InvalidPublicKeySent.class);
    }

    @Test
    public void cannotStopWhatNeverStartedNorStartWithoutADataSource() throws Exception {
        // Clearing the static protection field puts Licensing in its not-started state, whatever
        // earlier tests left behind.
        Licensing.protection = null;
        try {
            Licensing.stop();
            fail();
        } catch (IllegalLicensingStateException expected) {
        }
        try {
            // A null data source name makes start throw IllegalStateException, even with an
            // existing file and the bean's key.
            Licensing.start(unsignedProductFile(), serverKey(), null, true);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
