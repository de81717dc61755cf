/*
 * Runs on the IntentService worker thread. It takes the file name from the intent, deserializes
 * that private file with AudioCacheMap.read and reports the outcome by broadcast. Both outcomes
 * carry FILENAME, so a receiver can match the answer to its request, but only LOADED carries
 * AUDIO_CACHE.
 */
package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index named by FILENAME from the app's files and broadcasts LOADED with the map
 * (a new empty map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");
        AudioCacheMap map;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                // Closing in finally releases the file even when read throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is treated as an empty cache, not as an error.
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            broadcast("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.ERROR", fileName, null);
            return;
        }
        broadcast("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.LOADED", fileName, map);
    }

    private void broadcast(String action, String fileName, AudioCacheMap map) {
        Intent intent = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);
        if (map != null) {
            intent.putExtra("com.cyvinia.nissasabyan.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intent);
    }
}
