/*
 * Compares MD5 strings and computes a file's MD5 as 32 lowercase hex digits; the installer's
 * checkMd5 uses both methods.
 */
package net.lanvetix.download_manager.verify;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.lanvetix.download_manager.service.DownloadManagerService;

public class Md5Utils {

    private static String TAG = "a";

    // Compares MD5 values
    public static boolean compareMd5(String expectedMd5, String actualMd5) {
        // The comparison ignores case. expectedMd5 must be non-null, while a null actualMd5 simply
        // compares as unequal.
        if(expectedMd5.equalsIgnoreCase(actualMd5)) {
            DownloadManagerService.logger.log(Log.DEBUG, TAG,"Compared MD5's [ match ]!");
            return true;
        } else {
            DownloadManagerService.logger.log(Log.ERROR, TAG,"Compared MD5's [ do NOT match ]!");
            return false;
        }
    }

    // Computes the MD5 of the downloaded file
    public static String computeMd5(File file) {
        int bufferSize = 8192; // Buffer for reading binary files
        byte[] data = new byte[bufferSize];
        int bytesRead;
        // Stays null when any step fails, and that null is what the caller receives.
        String calcMd5 = null;
        InputStream in = null;
        MessageDigest digest = null;

        DownloadManagerService.logger.log(Log.DEBUG, TAG,"[ Generating MD5 for file " + file + "]");

        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);

            // read returns -1 at end of file, which ends the loop.
            while ((bytesRead = in.read(data)) > 0) {
                digest.update(data, 0, bytesRead);
            }

            byte[] hashBytes = digest.digest();
            // Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
            // the next line pads the result back to 32 digits: a digest starting with byte 0x0a
            // gives "a…" and becomes "0a…".
            calcMd5 = new BigInteger(1, hashBytes).toString(16);
            calcMd5 = String.format("%32s", calcMd5).replace(" ", "0");
            DownloadManagerService.logger.log(Log.INFO, TAG,"MD5 checksum for " + file.getName() + " is: " + calcMd5);

        } catch (NoSuchAlgorithmException nsa)   {
            nsa.printStackTrace();
            DownloadManagerService.logger.log(Log.ERROR, TAG,"ERROR: cannot find MD5 algorithm! Exception message: " + nsa);
        } catch (FileNotFoundException fnf)  {
            DownloadManagerService.logger.log(Log.ERROR, TAG,"ERROR: File " + file + " not found! Exception message: " + fnf);
            fnf.printStackTrace();
        } catch (IOException ioe) {
            DownloadManagerService.logger.log(Log.ERROR, TAG,"ERROR: unable to read file data stream! Exception message: " + ioe);
            ioe.printStackTrace();
        } finally {
            // Closes the stream on every path, including after an error.
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                DownloadManagerService.logger.log(Log.ERROR, TAG,"ERROR: while closing generated data stream. Exception message: " + ioe);
                ioe.printStackTrace();
            }
        }
        return calcMd5;
    }
}
