/*
 * Static helpers for download storage: a cache file name built from a URL's MD5, the free bytes on
 * a filesystem, a file's MD5 as hex, and a test of whether a directory can be written, done by
 * creating, writing and deleting a scratch file. Failures are swallowed and come back as 0, an
 * empty string or false rather than as exceptions.
 */
package com.dalsaria.blankdoor.downloader.utilities;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {

    private static final int RADIX = 36;
    private static final String HASH_ALGORITHM = "MD5";

    public static String getMd5FileName(String url) {
        byte[] md5 = getMD5(url.getBytes());
        BigInteger bi = new BigInteger(md5).abs();
        // The digest is read as a signed big integer, made positive and written in base 36, and
        // then everything after the last '/' is appended. A URL ending in /a.png gives the digits
        // followed by a.png; with no '/' in the URL, lastIndexOf gives -1 and the whole URL is
        // appended.
        return bi.toString(RADIX) + url.substring(url.lastIndexOf("/") + 1);
    }

    private static byte[] getMD5(byte[] data) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(data);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException ex) {
        }
        return hash;
    }


    public static long getCacheSpace(String s) {
        long freeSpace = 0L;
        try {
            File path = new File(s);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();

            // Only blocks available to the app count, so 1000 free blocks of 4096 bytes give
            // 4,096,000. Any failure, such as a bad path, leaves 0.
            freeSpace = availableBlocks * blockSize;
        } catch (Exception ignore) {
            //ignore
        }
        return freeSpace;
    }

    public static String getFileMd5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // Signum 1 keeps the digest positive, and %032x pads with leading zeros so the result
            // always has 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkFsWritable(String dirs) {
        boolean status = false;
        File directory = new File(dirs);

        // The directory must already exist or be created here; if neither works, the method
        // returns false without touching any file.
        if (directory.isDirectory() || directory.mkdirs()) {
            File f = new File(directory, "dbmt.txt");
            try {
                if (f.exists()) {
                    f.delete();
                }
                if (f.createNewFile()) {
                    String content = "abcdefghi!@#$%^";
                    OutputStream os = new FileOutputStream(f);
                    try {
                        os.write(content.getBytes());
                        os.flush();
                    } finally {
                        os.close();
                    }
                    Log.d("test", "SDPermission: f's length " + f.length());
                    f.delete();
                    Log.d("test", "SDPermission: it has the permission to write");
                    status = true;
                }
            } catch (FileNotFoundException e) {
                Log.d("test", "SDPermission: fileNotFoundException");
            } catch (IOException e) {
                Log.d("test", "SDPermission: IOException");
            }
        }
        return status;
    }
}
