/*
 * Static helpers for files, path strings and zip archives: MD5 hashing of a file, slash handling
 * in paths, escaping and unescaping of a few URL characters, writing folders and files into a
 * ZipOutputStream, merging several zip byte arrays into one archive, extracting single entries
 * under a target directory, and recursive deletion. The path helpers build on each other: clean
 * chains toForwardSlash, trimLeadingSlash and removeDoubleSlash, and createZipDirectory and
 * createZipFile run every path through clean first. zipDir and addDirectoryToZip call each other
 * to walk a folder tree. The only shared state is one FilenameUrlCoder, used by decodeUrl.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.cms.api.FilenameUrlCoder;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtil
{

    private static FilenameUrlCoder urlCoder = new FilenameUrlCoder();

    /**
     * Streams the whole file through a DigestInputStream so the digest is updated as bytes are
     * read, then turns the 16-byte result into 32 hex characters. A missing file throws
     * FileNotFoundException, an IOException.
     */
    public static String getMD5HashOfFile(File file) throws NoSuchAlgorithmException, IOException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");

        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        DigestInputStream dis = new DigestInputStream(bis, md);

        try
        {
            byte[] buffer = new byte[1024];
            int numRead;
            do
            {
                // The read itself feeds the digest; the bytes left in buffer are discarded.
                numRead = dis.read(buffer);
            }
            while (numRead != -1);

            byte[] digest = md.digest();
            return md5bytesToHexString(digest);
        }
        finally
        {
            // Each close is tried separately and its error ignored, so a failing close cannot
            // replace the returned hash or an earlier exception; closing dis already closes the
            // streams beneath it.
            try
            {
                dis.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                bis.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                fis.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Adding 0x100 forces three hex digits so substring(1) keeps exactly two with any leading
     * zero: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then
     * "ff". An empty array gives "".
     */
    public static String md5bytesToHexString(byte b[])
    {
        String result = "";
        for (int i = 0; i < b.length; i++)
        {
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Compares only lengths and assumes the path ends with "/" plus the name: name "a.txt" and
     * path "docs/a.txt" give 10 - 5 - 1 = 4, so "docs". A path shorter than the name plus one
     * throws StringIndexOutOfBoundsException.
     */
    public static String getPathOfFile(String fileName, String fileRelativePath)
    {
        if (fileRelativePath.length() == fileName.length())
        {
            return "/";
        }

        return fileRelativePath.substring(0, fileRelativePath.length() - fileName.length() - 1);
    }

    /**
     * Cuts after the first place rootFolderName appears anywhere in the path: "/data/root/a/b.txt"
     * with "root" gives "/a/b.txt". A partial match such as "myroot" also counts.
     */
    public static String getPathFromRoot(File f, String rootFolderName)
    {
        String path = toForwardSlash(f.getAbsolutePath());
        int index = path.indexOf(rootFolderName);
        return path.substring(index + rootFolderName.length());
    }

    /**
     * The first pattern is a regex matching one backslash; it becomes "£" and then every "£"
     * becomes "/", so a "£" already in the path also turns into "/".
     */
    public static String toForwardSlash(final String path)
    {
        return path.replaceAll("\\\\", "£").replaceAll("£", "/");
    }

    /**
     * One non-overlapping pass: "a//b" becomes "a/b", but "a///b" becomes "a//b" and "a////b"
     * becomes "a//b".
     */
    public static String removeDoubleSlash(String path)
    {
        return path.replaceAll("//", "/");
    }

    /**
     * Removes at most one leading slash; null passes through unchanged.
     */
    public static String trimLeadingSlash(String pathToFile)
    {
        if (pathToFile != null && pathToFile.startsWith("/"))
        {
            return pathToFile.substring(1);
        }
        return pathToFile;
    }

    /**
     * Backslashes are converted first so Windows-style separators are also trimmed and collapsed.
     * Trimming comes before collapsing, so "//a" trims to "/a", which removeDoubleSlash leaves as
     * "/a".
     */
    public static String clean(String pathToFile)
    {
        pathToFile = toForwardSlash(pathToFile);
        pathToFile = trimLeadingSlash(pathToFile);
        pathToFile = removeDoubleSlash(pathToFile);
        return pathToFile;
    }

    /**
     * Each map key is taken as an archive name with a four-character extension, and its entries
     * are copied under a folder named after it: key "report.zip" with entry "x.txt" gives
     * "report/" and "report/x.txt". Null or empty input returns null. Any failure, including a key
     * shorter than four characters, is rethrown as QRuntimeException carrying only the message.
     * HashMap iteration order decides the order of folders.
     */
    public static byte[] repackageToSingleFile(HashMap<String, byte[]> files)
    {
        if(files == null || files.size() ==0)
        {
            return null;
        }

        ByteArrayOutputStream baos = null;
        ZipOutputStream out = null;
        try
        {
            baos = new ByteArrayOutputStream();

            out = new ZipOutputStream(baos);

            for (Map.Entry<String, byte[]> entry : files.entrySet())
            {
                String folderName = entry.getKey();
                //Remove .zip extension
                folderName = folderName.substring(0,folderName.length()-4);

                ZipEntry newFolder = new ZipEntry(folderName + "/");
                out.putNextEntry(newFolder);
                byte[] zipFile = entry.getValue();
                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipFile));
                try
                {
                    ZipEntry ze = zis.getNextEntry();
                    while (ze != null)
                    {
                        //Add folder name to zip
                        out.putNextEntry(new ZipEntry(folderName + "/" + ze.getName()));
                        byte[] buf = new byte[1024];
                        int len = zis.read(buf);
                        while (len > -1)
                        {
                            out.write(buf, 0, len);
                            len = zis.read(buf);
                        }
                        out.closeEntry();
                        ze = zis.getNextEntry();
                    }
                }
                finally
                {
                    // Runs even when an inner archive fails, so each inner ZipInputStream is
                    // closed before the error is rethrown.
                    out.flush();
                    zis.close();
                }
            }
            // finish writes the archive's central directory; without it the bytes taken from baos
            // would not form a complete zip.
            out.finish();

            return baos.toByteArray();

        }
        catch (Exception e)
        {
            throw new QRuntimeException(e.getMessage());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    //Silent fail
                }
            }

            // Closing a ByteArrayOutputStream has no effect; its bytes stay readable.
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (IOException e)
                {
                    //Silent fail
                }
            }
        }
    }

    /**
     * Replaces each listed character with its percent code and copies the rest: "my file#1.txt"
     * becomes "my%20file%231.txt". A null path throws NullPointerException.
     */
    public static String encodeUrl(String path)
    {
        StringBuilder buf = new StringBuilder();
        synchronized (buf)
        {
            for (int i = 0; i < path.length(); i++)
            {
                char c = path.charAt(i);
                switch (c)
                {
                    // The unsafe characters
                    case '"':
                        buf.append("%22");
                        break;
                    case '#':
                        buf.append("%23");
                        break;
                    case '\'':
                        buf.append("%27");
                        break;
                    case '<':
                        buf.append("%3C");
                        break;
                    case '>':
                        buf.append("%3E");
                        break;
                    case ';':
                        buf.append("%3B");
                        break;
                    case ' ':
                        buf.append("%20");
                        break;
                    case '?':
                        buf.append("%3F");
                        break;
                    // '+' is written as %2B, so decodeUrl gives the '+' back. Every other character,
                    // including '%', is copied unchanged.
                    case '+':
                        buf.append("%2B");
                        break;
                    default:
                        buf.append(c);
                }
            }
            return buf.toString();
        }
    }

    /**
     * Any QException from the coder returns the input unchanged, so callers cannot tell a failed
     * decode from a string that needed none.
     */
    public static String decodeUrl(String url)
    {
        try
        {
            return urlCoder.decodeFilename(url);
        }
        catch (QException e)
        {
            return url;
        }
    }

    /**
     * Entry names come from parentDirectory plus each file name. Directories write their own entry
     * before their children, through addDirectoryToZip. With an empty parentDirectory, a top-level
     * file's entry name starts with "/".
     */
    public static void zipDir(File[] files, String parentDirectory, ZipOutputStream zos) throws IOException
    {
        for (File file : files)
        {
            if (file.isDirectory())
            {
                addDirectoryToZip(parentDirectory, zos, file);
            }
            else
            {
                addFileToZip(parentDirectory, zos, file);
            }
        }
    }

    /**
     * Writes the folder entry and then recurses with the folder appended to the parent path, so
     * children are named under it.
     */
    private static void addDirectoryToZip(String parentDirectory, ZipOutputStream zos, File file) throws IOException
    {
        ZipEntry newFolder = null;
        // This will create a directory named the name of the folder provided within the
        // parent directory
        if (parentDirectory != null && !parentDirectory.equals(""))
        {
            newFolder = new ZipEntry(parentDirectory + File.separator + file.getName() + "/");
            zos.putNextEntry(newFolder);
            zipDir(file.listFiles(), parentDirectory + File.separator + file.getName(), zos);
        }
        else
        {
            newFolder = new ZipEntry(file.getName() + "/");
            zos.putNextEntry(newFolder);
            zipDir(file.listFiles(), file.getName(), zos);
        }
    }

    /**
     * Writes only a folder entry with no data. Its name is the cleaned path plus the platform
     * separator.
     */
    public static void createZipDirectory(ZipOutputStream zipOutStream, String path) throws IOException
    {
        String cleanPath = FileUtil.clean(path);
        zipOutStream.putNextEntry(new ZipEntry(cleanPath + File.separator));
    }

    /**
     * The entry is left open after the data is written. The next putNextEntry on the stream closes
     * it, and the caller must finish or close the stream.
     */
    public static void createZipFile(ZipOutputStream zipOutStream, String path, byte[] data) throws IOException
    {
        String cleanPath= FileUtil.clean(path);
        zipOutStream.putNextEntry(new ZipEntry(cleanPath));
        zipOutStream.write(data);
        zipOutStream.flush();
    }

    /**
     * The entry is opened before the file is. If the file cannot be opened, an empty entry is left
     * in the stream and the IOException goes to the caller.
     */
    private static void addFileToZip(String parentDirectory, ZipOutputStream zos, File file) throws IOException
    {
        String filePath = parentDirectory + "/" + file.getName();
        zos.putNextEntry(new ZipEntry(filePath));
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try
        {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            byte[] buf = new byte[1024];
            int len;
            // The loop stops on 0 or -1. A read failure is printed and rethrown to the caller.
            while ((len = bis.read(buf)) > 0)
            {
                zos.write(buf, 0, len);
            }
            zos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Closing bis also closes fis. If opening failed, bis is null and the resulting
            // exception is swallowed by the catch.
            try{bis.close(); fis.close();}
            catch (Throwable t) {}
        }
    }

    /**
     * Empties rootDir but never deletes rootDir itself. A path that is missing or not a directory
     * throws QException E1066 with the absolute path. The results of delete are ignored, so
     * anything left behind is not reported. Without recurse, delete fails quietly on subfolders
     * that still hold files.
     */
    public static void deleteAll(File rootDir, boolean recurse) throws QException
    {
        if (!rootDir.isDirectory())
        {
            throw new QException(QExceptionCode.E1066, new String[] {rootDir.getAbsolutePath()});
        }
        File[] files = rootDir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if ((f.isDirectory()) && (recurse))
                {
                    // The children go first because File.delete removes only empty directories.
                    deleteAll(f, recurse);
                    f.delete();
                }
                else
                {
                    f.delete();
                }
            }
        }
    }

    /**
     * "a/b/c.txt" gives "c.txt". "/c.txt" has its last slash at 0, so it is only trimmed, giving
     * "c.txt". A trailing slash, as in "a/b/", gives "".
     */
    public static String getFileFromPath(String path)
    {
        path = FileUtil.toForwardSlash(path);
        if (path != null && path.lastIndexOf("/") > 0)
        {
            return path.substring(path.lastIndexOf("/") + 1);
        }
        else
        {
            return trimLeadingSlash(path);
        }
    }

    /**
     * Writes the single entry the caller has just reached with getNextEntry. The entry name is
     * first converted to the platform separator. Directory entries are created; file entries get
     * their parent folders, and then the rest of the current entry is copied, overwriting any
     * existing file.
     */
    public static void unzip(ZipInputStream zipInputStream, ZipEntry entry, File directory)
        throws IOException
    {
        String cleanEntryName = cleanEntryName(entry.getName());
        File file = new File(directory, cleanEntryName);

        // Reject entries that would resolve outside the target directory
        String directoryPath = directory.getCanonicalPath() + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(directoryPath) && !filePath.equals(directory.getCanonicalPath()))
        {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }

        if (entry.isDirectory())
        {
            file.mkdirs();
        }
        else
        {
            file.getParentFile().mkdirs();
            // The copy stops when the zip stream reports the end of this entry, leaving the stream
            // open for the caller's next getNextEntry.
            copy(zipInputStream, file);
        }
    }

    /**
     * Reads the stream to its end and does not close it.
     */
    public static byte[] getBytesFromStream(InputStream zipInputStream) throws IOException
    {
        return IOUtils.toByteArray(zipInputStream);
    }

    /**
     * Converts every separator to the platform's own. Because replace already swaps all
     * occurrences, each loop body runs at most once.
     */
    public static String cleanEntryName(String name)
    {
        if (File.separatorChar == '/')
        {
            while (name.contains("\\"))
            {
                name = name.replace('\\', '/');
            }
        }
        else if (File.separatorChar == '\\')
        {
            while (name.contains("/"))
            {
                name = name.replace('/', '\\');
            }
        }
        return name;
    }

    /**
     * Copies through a 1024-byte buffer until read returns a negative value; a read of 0 writes
     * nothing and loops again. Neither stream is closed or flushed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        while (true)
        {
            int readCount = in.read(buffer);
            if (readCount < 0)
            {
                break;
            }

            out.write(buffer, 0, readCount);
        }
    }

    /**
     * The file input is closed on exit; the output stays open for the caller.
     */
    private static void copy(File file, OutputStream out) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            copy(in, out);
        }
    }

    /**
     * The FileOutputStream is closed even if the copy fails; the input is left open.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            copy(in, out);
        }
    }

    /**
     * Removes only one slash: "a//" becomes "a/", and null passes through.
     */
    public static String trimTrailingSlash(String clean)
    {
        if (clean != null && clean.endsWith("/"))
        {
            return clean.substring(0, clean.length()-1);
        }
        return clean;
    }

}
