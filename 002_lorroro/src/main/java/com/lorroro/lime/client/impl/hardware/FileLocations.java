/*
 * Decides where the client's per-product data and default values live, and wraps each location in
 * the storage layers the rest of the client reads through. Default values come either from a
 * stream handed to the constructor or from a named file under the base path. Product data goes to
 * a JNDI data source when a name is given. Otherwise it goes to NTFS alternate data streams on
 * Windows, paired with dot-prefixed plain files or a registry value, or to plain files alone. Each
 * data storage is wrapped in an EncryptedStorage keyed by the product ID and read as UTF-8
 * strings; the special folder path is kept in a static field once found.
 */
package com.lorroro.lime.client.impl.hardware;

import com.lorroro.lime.Settings;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.impl.storage.AbstractStorage;
import com.lorroro.lime.client.impl.storage.DBStorage;
import com.lorroro.lime.client.impl.storage.EncryptedStorage;
import com.lorroro.lime.client.impl.storage.FailoverStorage;
import com.lorroro.lime.client.impl.storage.HddStorage;
import com.lorroro.lime.client.impl.storage.MultipleStorage;
import com.lorroro.lime.client.impl.storage.ReadOnlyStorage;
import com.lorroro.lime.client.impl.storage.RegistryStorage;
import com.lorroro.lime.client.impl.storage.StringStorage;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.directory.InvalidAttributesException;
import javax.sql.DataSource;

public class FileLocations
{
    /**
     * Java's charset alias for little-endian UTF-16; it is used only for default values, while
     * product data uses UTF-8.
     */
    private static final String DEFAULT_VALUES_ENCODING = "UnicodeLittle";
    private static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Shared by all instances and stays null until a lookup returns a non-null path.
     */
    private static String myDocuments = null;
    private String basePath;
    private String defaultValuesFileName;
    /**
     * Set only by the stream constructor: either this storage or the IOException that kept it from
     * being built, which getDefaultValuesStorage later passes on as the cause.
     */
    private AbstractStorage defaultValuesStorage;
    private IOException defaultValuesStorageEx;

    /**
     * These select the name suffix in getStorage: TYPE_MAIN gives _a, TYPE_FILE gives _b and
     * TYPE_TRIAL gives _c; any other value raises IllegalArgumentException.
     */
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_TRIAL = 3;


    public FileLocations(String path, String file)
    {
        this.basePath = path;
        this.defaultValuesFileName = file;
    }


    /**
     * The stream is read into a ReadOnlyStorage right away; an IOException is kept rather than
     * thrown, so the error surfaces only when getDefaultValuesStorage is called.
     */
    public FileLocations(String path, InputStream in)
    {
        this.basePath = path;
        try
        {
            this.defaultValuesStorage = new ReadOnlyStorage(in);
        }
        catch (IOException ioe)
        {
            defaultValuesStorageEx = ioe;
        }
    }


    public StringStorage getDefaultValuesStorage() throws FailedToOpenDefaultFile
    {
        StringStorage ss = null;
        // Both are unset when the stream constructor failed or the file constructor got a null
        // name; the stored IOException, which may be null, becomes the cause.
        if ( (null == defaultValuesFileName) && (null == defaultValuesStorage ))
        {
            throw new FailedToOpenDefaultFile(defaultValuesStorageEx);
        }

        try
        {
            // A storage built from the stream takes priority, so the file path is consulted only
            // when no such storage exists.
            if (null != defaultValuesStorage)
            {
                ss = new StringStorage(defaultValuesStorage, DEFAULT_VALUES_ENCODING);
            }
            else
            {
                // For example, base path C:\app and name defaults.txt give C:\app\defaults.txt on
                // Windows.
                String totalPath = basePath + FILE_SEPARATOR + defaultValuesFileName;
                if ( defaultValuesFileName == null || defaultValuesFileName == "" )
                {
                    throw new FailedToOpenDefaultFile("Name is empty or null");
                }
                else if (!new File(totalPath).exists())
                {
                    throw new FailedToOpenDefaultFile(totalPath);
                }
                ss = new StringStorage( new HddStorage(totalPath), DEFAULT_VALUES_ENCODING );
            }
            return ss;
        }
        catch (InvalidAttributesException e)
        {
            // An InvalidAttributesException from the StringStorage or HddStorage constructors
            // becomes a FailedToOpenDefaultFile without the original cause.
            throw new FailedToOpenDefaultFile();
        }
    }


    public String getBasePath()
    {
        return this.basePath;
    }


    /**
     * Returns pairs of host file path and stream name. With configured locations only the first
     * two entries are read, so the array must hold at least two. Without them the hosts are
     * info.dat in the base path and desktop.ini in the special folder; for example, product P with
     * suffix _a and base C:\app gives {C:\app\info.dat, P_a} and {that folder's desktop.ini, P_a}.
     */
    private String[][] getAdsFiles(File[] locations, String productID, String suffix)
    {
        String[] paths;

        if (locations != null)
        {
            paths = new String[] { locations[0].getPath(), locations[1].getPath() };
        }
        else
        {
            paths = new String[] {
                this.basePath + FILE_SEPARATOR  + "info.dat",
                getSpecialFolder() + FILE_SEPARATOR + "desktop.ini"
            };
        }

        // When both host paths are equal only one entry is returned, so the same location is not
        // listed twice.
        if (paths[0].equals(paths[1]))
        {
            return new String[][] {
                { paths[0], productID + suffix }
            };
        }

        return new String[][] {
            { paths[0], productID + suffix },
            { paths[1], productID + suffix }
        };
    }


    /**
     * Treats each location as a directory and appends the file name .lime_ + product ID + suffix +
     * .dat; for example, product P, suffix _b and base path /home/u give /home/u/.lime_P_b.dat.
     * Equal directories collapse to one entry, as in getAdsFiles.
     */
    private String[] getNoAdsFiles(File[] locations, String productID, String suffix)
    {
        String file = FILE_SEPARATOR + ".lime_" + productID + suffix + ".dat";
        String[] paths;

        if (locations != null)
        {
            paths = new String[] { locations[0].getPath(), locations[1].getPath() };
        }
        else
        {
            paths = new String[] {
                this.basePath,
                getSpecialFolder()
            };
        }

        if (paths[0].equals(paths[1]))
        {
            return new String[] {
                paths[0] + file
            };
        }

        return new String[] {
            paths[0] + file,
            paths[1] + file
        };
    }


    /**
     * The key passed to DBStorage is the product ID plus the type suffix, for example P_c for a
     * trial.
     */
    private static DBStorage getDBStorage(String dataSourceName, String productID, String suffix) throws FailedToOpenDataFile
    {
        DataSource dataSource = getDataSource(dataSourceName);
        return new DBStorage(dataSource, productID + suffix);
    }


    /**
     * Any failure, including a ClassCastException when the bound object is not a DataSource, is
     * wrapped in FailedToOpenDataFile together with the name.
     */
    private static DataSource getDataSource(String dataSourceName) throws FailedToOpenDataFile
    {
        DataSource ds = null;
        Context initCtx;

        try
        {
            initCtx = new InitialContext();

            // The name is tried first under the java: scheme, so comp/env/jdbc/lime becomes
            // java:comp/env/jdbc/lime; if that throws anything, the name is looked up as given.
            try {
                ds = (DataSource) initCtx.lookup("java:" + dataSourceName); // this might work in a container environment
            } catch (Throwable t) {
                ds = (DataSource) initCtx.lookup(dataSourceName); // maybe the whole path was given
            }
        }
        catch (Throwable t)
        {
            throw new FailedToOpenDataFile("Failed to lookup data source '" + dataSourceName + "'", t);
        }

        return ds;
    }


    /**
     * Asks the platform handler for CSIDL_PERSONAL and falls back to CSIDL_LOCAL_APPDATA when that
     * returns null; the generic handler ignores the id and returns user.home. A null result is not
     * cached, so the next call looks it up again.
     */
    private static String getSpecialFolder()
    {
        if (myDocuments != null)
            return myDocuments;

        JniHandlerInterface jniHandler = JniHandlerFactory.getInstance();

        LimeLogger.debug("getting special folder");
        myDocuments = jniHandler.getSpecialFolder(SpecialFolders.CSIDL_PERSONAL);

        if (myDocuments == null)
            myDocuments = jniHandler.getSpecialFolder(SpecialFolders.CSIDL_LOCAL_APPDATA);

        LimeLogger.debug("got special folder " + myDocuments);
        return myDocuments;
    }


    /**
     * Builds the storage stack for one product and data kind. A non-null data source name bypasses
     * all file locations. Otherwise the locations from Settings decide the layout: directories
     * hold plain files, while file paths (or no locations at all) switch on ADS on Windows.
     * FailedToOpenDataFile is thrown when the lookup or an HddStorage constructor fails.
     */
    public StringStorage getStorage(String productID, String dataSourceName, int type) throws FailedToInitializeEncryption, FailedToOpenDataFile
    {
        StringStorage storage = null;
        String suffix;

        switch (type)
        {
            case TYPE_MAIN:
                suffix = "_a";
                break;
            case TYPE_FILE:
                suffix = "_b";
                break;
            case TYPE_TRIAL:
                suffix = "_c";
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }


        if (dataSourceName != null)
        {
            DBStorage dbStorage = getDBStorage(dataSourceName, productID, suffix);

            storage = new StringStorage(new EncryptedStorage(productID, dbStorage), "UTF-8");
        }
        else
        {
            HddStorage[] placesADS = null, placesNoADS = null;

            File[] locations = Settings.getStorageLocations();

            // ADS is used only on Windows, and only when no locations are configured or the first
            // location is not a directory, meaning the locations name host files for the streams.
            boolean useAds = OsCheck.isWindows() &&
                (
                    locations == null ||
                    areNotDirs(locations)
                );

            if (useAds) // Windows
            {
                String[][] adsFiles = getAdsFiles(locations, productID, suffix);

                try
                {
                    placesADS = new HddStorage[adsFiles.length];
                    for (int i = 0; i < adsFiles.length; i++)
                        placesADS[i] = new HddStorage(adsFiles[i][0], adsFiles[i][1]);
                }
                catch (InvalidAttributesException e)
                {
                    throw new FailedToOpenDataFile();
                }
            }

            // Locations that are files cannot hold the plain .lime files, so they are dropped here
            // and the base path and special folder are used instead; this happens on any OS, even
            // when ADS stays off.
            if (locations != null && areNotDirs(locations)) locations = null;
            String[] noAdsFiles = getNoAdsFiles(locations, productID, suffix);

            placesNoADS = new HddStorage[noAdsFiles.length];

            try
            {
                for (int i = 0; i < noAdsFiles.length; i++)
                    placesNoADS[i] = new HddStorage(noAdsFiles[i]);
            }
            catch (InvalidAttributesException e)
            {
                throw new FailedToOpenDataFile();
            }


            if (useAds)
            {
                // Trial data pairs the ADS places with a registry value named product ID + _b64kg
                // instead of the plain files. The other types pair ADS with the plain files; each
                // pair is combined in a FailoverStorage.
                if (type == TYPE_TRIAL)
                {
                    storage = new StringStorage( new EncryptedStorage(
                        productID,
                        new FailoverStorage(
                            new MultipleStorage(placesADS), // Multiple ADS places
                            new RegistryStorage(productID + "_b64kg") // Registry
                        )), "UTF-8"
                    );
                }
                else
                {
                    storage = new StringStorage( new EncryptedStorage(
                        productID,
                        new FailoverStorage(
                            new MultipleStorage(placesADS), // Multiple ADS places
                            new MultipleStorage(placesNoADS) // Multiple non-ADS places
                        )), "UTF-8"
                    );
                }
            }
            else // No ADS
            {
                // Without ADS only the plain files are used, with no second storage.
                storage = new StringStorage( new EncryptedStorage(
                    productID,
                    new MultipleStorage(placesNoADS) // Multiple non-ADS places
                ), "UTF-8"
                );
            }
        }

        return storage;
    }

    /**
     * Only the first entry is checked, and the result is applied to all locations.
     */
    private boolean areNotDirs(File[] files) {
        return ! files[0].isDirectory();
    }
}
