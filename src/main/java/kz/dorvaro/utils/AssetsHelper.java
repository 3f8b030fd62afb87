/*
 * Reads a text asset into a String and copies the files of one asset folder into the app's
 * external files directory, logging I/O failures and reporting them through the return value
 * instead of throwing.
 */
package kz.dorvaro.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetsHelper {

    private static final String THIS_FILE = "AssetsHelper";

    /**
     * Get text from file in assets
     *
     * @param path
     *            to file
     * @param context
     * @return text from file
     */
    public static String getTextFromAssets(Context context, String path) {
        Log.i(THIS_FILE, "Get text from assets: " + path);
        AssetManager assetManager = context.getAssets();
        InputStream in;
        String result = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = assetManager.open(path);
            // The reader decodes with the platform's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String readedLine = reader.readLine();
            while (readedLine != null) {
                sb.append(readedLine);
                // Every line, including the last, gets a trailing newline, and the last character
                // is cut off below, so "a\nb\n" and "a\nb" both return "a\nb"; "\r\n" endings
                // become "\n".
                sb.append("\n");
                readedLine = reader.readLine();
            }
            reader.close();
            in.close();

            // A buffer of at most one character means an empty file or a single blank line, and
            // either one returns an empty string.
            if (sb.length() > 1) {
                result = sb.substring(0, sb.length() - 1);
            } else {
                return "";
            }
        } catch (IOException e) {
            // On failure the method returns null rather than an empty string.
            Log.e(THIS_FILE, "IOException", e);
        }

        return result;

    }

    /**
     * Copy all files from assets to the app's external files directory.
     *
     * @param fromPath
     * @param toPath
     *            path in the app's external files directory
     * @param context
     * @return true - successfully copied, false otherwise
     */
    public static boolean copyAllFromAssetsToExtStorage(Context context, String fromPath,
                                                        String toPath) {
        AssetManager assetManager = context.getAssets();

        final int BUF_SIZE = 4 * 1024;
        byte[] buf = new byte[BUF_SIZE];

        try {
            File externalStorage = context.getExternalFilesDir(null);
            // Null means external storage is not available, which is reported as failure before
            // anything is copied.
            if (externalStorage == null) {
                return false;
            }

            String fromPathWithSlash = fromPath + "/";
            // Only direct entries are copied; subdirectories (entries that list children) are
            // skipped, not recursed into.
            String[] names = assetManager.list(fromPath);
            for (String assetName : names) {
                String assetWithFolder = fromPathWithSlash + assetName;
                if (assetManager.list(assetWithFolder).length > 0)
                    continue;
                InputStream inputStream = assetManager.open(assetWithFolder);
                // toPath is joined to the name by plain concatenation, so it needs its own
                // trailing separator: "img/" plus "a.png" gives img/a.png under the external files
                // directory. That folder must already exist, or opening the stream fails.
                File outputFile = new File(externalStorage, toPath + assetName);
                OutputStream outputStream = new FileOutputStream(outputFile);

                int bytesCount = inputStream.read(buf);
                while (bytesCount != -1) {
                    outputStream.write(buf, 0, bytesCount);
                    bytesCount = inputStream.read(buf);
                }

                outputStream.close();
                inputStream.close();
            }

        } catch (IOException e) {
            Log.e(THIS_FILE, "IOException", e);
            // Files copied before the failure stay in place.
            return false;
        }

        return true;
    }
}
