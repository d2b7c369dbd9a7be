/*
 * Decodes bitmaps from a file path or an app asset, and copies an asset's bytes into a file under
 * the app cache directory. fileFromAsset opens the asset and hands the stream to copy, which
 * closes both the input and the output itself, so a stream passed to copy cannot be used
 * afterwards. The two bitmap helpers turn decode failures and out-of-memory errors into a null
 * result, while fileFromAsset and copy let IOException reach the caller.
 */
package pdfviewer.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for reading bitmaps and copying assets to files.
 */
public class FileUtils {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private FileUtils() {
    }

    /**
     * Closes what was opened, if anything, for a caller that already failed.
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is accepted, so a caller can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed here; any other exception thrown by close still
            // propagates.
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Decodes a bitmap from the given file path, or returns null.
     */
    public static Bitmap bitmapFromFile(String filePath) {
        // A null or empty path returns null without touching the file system.
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {
            // An image too large to decode yields null instead of crashing the caller.
            return null;
        }
    }

    /**
     * Create file from asset.
     */
    public static File fileFromAsset(Context context, String assetName) throws IOException {
        // The cache file name is the asset name plus a suffix, so "docs/a.pdf" becomes
        // "docs/a.pdf-pdfview.pdf" under the cache dir, and an earlier copy with that name is
        // overwritten.
        File outFile = new File(context.getCacheDir(), assetName + "-pdfview.pdf");
        // A slash in the asset name maps to a cache subdirectory that may not exist yet; the
        // mkdirs result is ignored, so a failure to create it shows up as an IOException from
        // copy.
        if (assetName.contains("/")) {
            File parentFile = outFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
        }
        // copy closes the asset stream opened here.
        copy(context.getAssets().open(assetName), outFile);
        return outFile;
    }

    /**
     * Returns bitmap from asset.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // A missing asset (IOException) and an oversized image (OutOfMemoryError) both leave
            // bitmap null.
            inputStream = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignore) {
        } catch (OutOfMemoryError e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Null when the asset is missing, cannot be decoded, or runs out of memory.
        return bitmap;
    }

    /**
     * Copy file input stream to output file.
     */
    public static void copy(InputStream inputStream, File output) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(output);
            // Bytes move in 1024-byte chunks, and only the count returned by read is written,
            // because the last chunk may be partial: 2500 bytes go out as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

}
