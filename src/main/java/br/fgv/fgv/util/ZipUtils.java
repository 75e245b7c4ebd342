/*
 * Extracts ZIP archives onto local storage in two ways. unzip streams the entries itself into a
 * folder the caller gives, skipping any entry whose path holds a ".." segment. unzipZip4J hands
 * the whole job to zip4j and names the target folder after the archive. Both log the exceptions
 * they catch instead of rethrowing them.
 */
package br.fgv.fgv.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public abstract class ZipUtils {

    private static final String TAG = "ZipUtils";

    @Deprecated
    public static void unzip(String zipFile, String location){
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Entries climbing out of the target location are not extracted
                if (hasParentReference(ze.getName())) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File unzipFile = new File(location + ze.getName());
                    if(!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                } else {
                    // An archive need not list a folder before the files in it.
                    new File(location + ze.getName()).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(location + ze.getName());
                    // Here read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    int testChar = zin.read();

                    while (testChar != -1) {
                        fout.write(testChar);
                        testChar = zin.read();
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    /**
     * Splits on both slash and backslash, so "a/../b" and "a\..\b" each yield a ".." part and
     * return true; "..foo" is not a whole ".." segment and returns false.
     */
    private static boolean hasParentReference(String entryName) {
        for (String part : entryName.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    public static void unzipZip4J(String zipFile){
        ZipFile zipFileObj;
        try {
            // Drops the last extension, so "/sdcard/book.zip" extracts into "/sdcard/book".
            String unzipLocation = zipFile.substring(0, zipFile.lastIndexOf('.'));

            zipFileObj = new ZipFile(zipFile);
            zipFileObj.extractAll(unzipLocation);
        } catch (ZipException e) {
            Log.e(TAG, "unzipZip4J: ", e);
        }

    }
}
