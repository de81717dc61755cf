/*
 * Runs on the IntentService worker thread. The map arrives parceled in AUDIO_CACHE and is written
 * with AudioCacheMap.write into a private file, where MODE_PRIVATE replaces any earlier content. A
 * single broadcast then reports the result with FILENAME but no map.
 */
package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in AUDIO_CACHE to the app's file named by FILENAME and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");
        // A missing extra gives null, and map.write then throws NullPointerException, which the
        // RuntimeException branch turns into ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.cyvinia.nissasabyan.extra.AUDIO_CACHE");
        // The action stays SAVED unless opening, writing or closing throws.
        String action = "com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // Closing flushes the buffered stream, so a failure here also reports ERROR.
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            action = "com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
