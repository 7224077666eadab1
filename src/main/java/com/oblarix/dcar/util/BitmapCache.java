/*
 * Caches downloaded bitmaps at two levels: a process-wide map of soft references keyed by URL, and
 * files on external storage named after the last path segment of the URL. ensureImageView ties
 * them together, looking in memory first, then on the card, and only then starting an
 * ImageDownloadTask. A card hit is copied into memory so the next lookup skips the file read and
 * decode. Every card operation first checks that external storage is mounted and otherwise does
 * nothing beyond an optional warning log. All state is static, so every caller in the process
 * shares one cache.
 */
package com.oblarix.dcar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.oblarix.dcar.http.ImageDownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
    private final static String TAG = "BitmapCache";
    
    /**
     * Copied from Constants.DEBUG once, when this class is initialized; changing Constants.DEBUG
     * later has no effect here.
     */
    private final static boolean DEBUG = Constants.DEBUG;
    
    /**
     * Resolved once at class initialization and used as the parent directory of every cache file.
     */
    private final static String FOLDER_NAME = Environment.getExternalStorageDirectory() + "/DCar/Cache/";
    
    /**
     * Set after the first put or remove has made sure the folder exists, so later calls skip the
     * exists/mkdirs check; nothing resets it, which fits deleteCacheFolder leaving the folder
     * itself in place.
     */
    private static boolean cacheFolderExist = false;
    
    /**
     * Values are soft references, so the collector may clear a bitmap under memory pressure; the
     * key stays in the map and lookups then see null, the same as a miss.
     */
    private static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    
    /**
     * Get bitmap from memory cache.
     * @param bitmapUrl bitmap url
     * @return the cached bitmap, or null if it is not cached or was collected
     */
    public static Bitmap getBitmapFromMemoryCache(String bitmapUrl) {
        SoftReference<Bitmap> bitmapReference = bitmapCache.get(bitmapUrl);
        Bitmap bitmap = null;
        // A missing key and a cleared reference both yield null, so callers cannot tell them apart
        // and fall back to the SD card.
        if (bitmapReference == null) {
            bitmap = null;
        } else {
            bitmap = bitmapReference.get();
        }
        return bitmap;
    }
    
    /**
     * Put bitmap in memory cache.
     * @param bitmapUrl bitmap url
     * @param bitmap
     */
    public static void putBitmapToMemoryCache(String bitmapUrl, Bitmap bitmap) {
        // Replaces any earlier entry for the URL with a fresh soft reference.
        bitmapCache.put(bitmapUrl, new SoftReference<Bitmap>(bitmap));
    }
    
    /**Get bitmap from SD card.*/
    public static Bitmap getBitmapFromSD(String bitmapUrl) {
        byte[] data = getBitmapDataFromSD(bitmapUrl);
        Bitmap bitmap = null;
        if (data != null) {
            // BitmapFactory returns null when the bytes are not a decodable image, so a corrupt
            // cache file looks like a miss.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Checks only for the file on the card, not the memory map; a null or empty URL or an
     * unmounted card counts as not cached.
     */
    public static boolean isBitmapCached(String bitmapUrl) {
        boolean exist = false;
        if (bitmapUrl != null && bitmapUrl.length() > 0
                && Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED)) {
            String bitmapName = bitmapUrl.substring(bitmapUrl
                    .lastIndexOf("/") + 1);
            File file = new File(FOLDER_NAME, bitmapName);
            if (file.exists()) {
                exist = true;
            } else {
                exist = false;
            }
        } else {
            exist = false;
        }
        return exist;
    }
    
    public static void deleteCacheFolder() {
        File folder = new File(FOLDER_NAME);
        if (folder.exists()) {
            deleteFile(folder);
        }
    }
    
    /**
     * Removes the children of a directory, recursing into subdirectories so each is emptied before
     * its own delete; the directory passed in is kept, and a plain-file argument is left
     * untouched.
     */
    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    deleteFile(f);
                }
                // Runs for both files and subdirectories, after the recursive call has emptied the
                // latter, since File.delete fails on a non-empty directory.
                f.delete();
            }
        } else {
            return;
        }
    }
    
    /**Get bitmap data from SD card.*/
    public static byte[] getBitmapDataFromSD(String bitmapUrl) {
        // Returns null for a null or empty URL, an unmounted card, a missing file or a read error;
        // otherwise the file's bytes.
        byte[] data = null;
        if (bitmapUrl != null && bitmapUrl.length() != 0) {
            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
                File file = new File(FOLDER_NAME, bitmapName);
                if (file.exists()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        data = new byte[fis.available()];
                        fis.read(data);
                    } catch (IOException e) {
                        // A failed read discards any partial data so callers see the same null as
                        // a miss.
                        data = null;
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                if (DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                if (DEBUG) {
                    Log.w("Cache", "get image failed, sdcard is not mouned + \n");
                }
            }
        }
        return data;
    }
    
    /**Put bitmap data in SD card.*/
    public static void putBitmapInSD(String bitmapUrl, byte[] data) {
        if (data != null) {
            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                // Creating the folder is attempted only on the first write or remove in the
                // process; see cacheFolderExist.
                if (!cacheFolderExist) {
                    File folder = new File(FOLDER_NAME);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    cacheFolderExist = true;
                }
                
                String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
                File file = new File(FOLDER_NAME, bitmapName);
                // An existing file is never overwritten: the first data stored under a name wins,
                // and later calls with other bytes for the same name are ignored.
                if (!file.exists()) {
                    FileOutputStream fos = null;
                    try {
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        fos.write(data);
                        fos.flush();
                        if (DEBUG) {
                            Log.d(TAG, "Write the bitmap:" + bitmapName + "to sdcard successed.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                if (DEBUG) {
                    Log.w(TAG, "put image in sdcard failed, sdcard is not mouned");
                }
            }
        }
    }
    
    /**Remove bitmap from SD card.*/
    public static void removeBitmapFromSD(String bitmapUrl) {
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // The folder is created here too, so the flag means the same after a remove as after a
            // put.
            if (!cacheFolderExist) {
                File folder = new File(FOLDER_NAME);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                cacheFolderExist = true;
            }

            String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
            File file = new File(FOLDER_NAME, bitmapName);
            if (file.exists()) {
                file.delete();
            }
        } else {
            if (DEBUG) {
                Log.w(TAG, "remove image from sd failed, sdcard is not mouned");
            }
        }
    }

    /**
     * Shows the bitmap of the url in the view, from memory or SD card cache,
     * otherwise starts a download.
     * @param view
     * @param url
     */
    public static void ensureImageView(ImageView view, String url) {
        // Memory is tried before the card because it needs no file read or decode.
        Bitmap bitmap = getBitmapFromMemoryCache(url);
        if (bitmap == null) {
            bitmap = getBitmapFromSD(url);
        }
        if (bitmap == null) {
            // On a miss at both levels the URL and view are handed to ImageDownloadTask, and this
            // method returns without setting any image.
            new ImageDownloadTask(url, view).execute(new String[0]);
        } else {
            // A card hit is promoted to memory; on a memory hit this only refreshes the same
            // entry.
            putBitmapToMemoryCache(url, bitmap);
            view.setImageBitmap(bitmap);
        }
    }
}
