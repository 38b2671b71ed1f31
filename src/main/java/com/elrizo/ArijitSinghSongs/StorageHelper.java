/*
 * Gives one place to test external storage; MEDIA_MOUNTED_READ_ONLY and every other state count as
 * not ready.
 */
package com.elrizo.ArijitSinghSongs;

import android.os.Environment;

public class StorageHelper {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageReady(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
