package com.talrator.tujun2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local file helpers.
 */
public class FileUtil {

    /**
     * Creates the folder and its parents when missing.
     */
    public static void initDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Total size in bytes of a file, or of all files below a folder.
     */
    public static long getDirSizes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSizes(child);
            }
        }
        return size;
    }

    /**
     * True when the path names a file that holds data (an empty file left by a download that
     * never received anything does not count).
     */
    public static boolean isExist(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && (file.isDirectory() || file.length() > 0);
    }

    /**
     * Writes a Serializable object to the path.
     */
    public static void putObject(String path, Object obj) {
        ObjectOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Reads back an object written by putObject, or null when it cannot be read.
     */
    public static Object getObject(String path) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The local file name of a server media file: the digits of its creation time, then the last
     * path segment of its url, e.g. ("2024-03-07 08:15:42", "http://h/m/abc.mp4") gives
     * "20240307081542_abc.mp4". Returns "" when either value is missing.
     */
    public static String getCacheFileName(String createAt, String url) {
        if (createAt == null || url == null) {
            return "";
        }
        String time = createAt.replaceAll("[^0-9]", "");
        String name = url;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (time.length() == 0 || name.length() == 0) {
            return "";
        }
        return time + "_" + name;
    }

    /**
     * Lower-case hex MD5 of a file's content, or null when it cannot be read.
     */
    public static String getFileMD5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
