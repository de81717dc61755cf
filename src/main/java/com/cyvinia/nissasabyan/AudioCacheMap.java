/*
 * Holds one CacheItem per URI with file path, downloaded flag, state and progress, and serves it
 * through the CacheStore methods. Readers return copies or defaults (an empty item, NONE, "") for
 * URIs they do not know, while every setter creates the entry on first use through item(). A state
 * change is passed to the single CacheListener. The index is stored by write/read as a count
 * followed by records in a fixed field order and is parceled in that same order, so both formats
 * and CacheItem's fields must change together.
 */
package com.cyvinia.nissasabyan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index, keyed by URI. All access is synchronized, since the screens' sync tasks
 * write from a worker thread. The map travels in intents to the loader and saver services.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A shared mutable instance: a setter called on it changes it for every holder.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Callers get item.copy() rather than the stored entry, and an unknown URI gets
        // CacheItem.empty() rather than null.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An empty string, not null, marks "no path", and getFileName relies on that length check.
        return (item != null) ? item.filePath : "";
    }

    @Override
    public String getFileName(String uri) {
        // This method takes no lock of its own: getFilePath takes it, and the File work needs
        // none.
        String path = getFilePath(uri);
        // For example, a path ending in "/audio_cache/ab12_song.mp3" gives "ab12_song.mp3".
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * The cache folder in the app's own folder on external storage, which the app may write to
     * without scoped-storage limits (given WRITE_EXTERNAL_STORAGE before Android 4.4).
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyvinia.nissasabyan/files/audio_cache").getAbsolutePath();
    }

    /**
     * Callers must hold the lock, because this may insert into the HashMap.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        item(uri).filePath = (filePath != null) ? filePath : "";
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The two calls take the lock separately, so another thread can see the new progress before
     * the new state.
     */
    @Override
    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    /**
     * The listener hears of the change outside the lock, and only if the state really changed.
     */
    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        CacheListener l;
        // Reading the listener inside the lock pairs it consistently with the state change, even
        // if setListener runs at the same time.
        synchronized (this) {
            CacheItem item = item(uri);
            // item(uri) runs before this check, so even a call that changes nothing creates the
            // entry.
            if (item.state == state) {
                return;
            }
            item.state = state;
            l = listener;
        }
        if (l != null) {
            l.onStateChanged(uri, state);
        }
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean isDownloaded) {
        item(uri).downloaded = isDownloaded;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * A path in the cache folder made of the SHA-1 of the URI, so each URI gets its own file name,
     * and the URI's last segment with unsafe characters replaced, so the file is recognizable.
     */
    @Override
    public String generatePath(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, and the mask keeps a negative
            // byte from widening to something like ffffff80; SHA-1's 20 bytes give 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // The platform provides both SHA-1 and UTF-8, so this unchecked rethrow is not
            // expected to fire.
            throw new IllegalStateException(e);
        }
        String last = uri.replaceAll("[?#].*$", "").replaceAll("^.*/", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 64 characters preserves the extension and caps the name at 40 + 1 + 64
        // = 105 characters.
        if (last.length() > 64) {
            last = last.substring(last.length() - 64);
        }
        // A URI ending in '/' leaves last empty, so the name is the hash alone.
        if (last.length() > 0) {
            name.append('_').append(last);
        }
        return new File(getCacheDirPath(), name.toString()).getAbsolutePath();
    }

    /**
     * Writes the index for AudioCacheSaver; read back by read.
     */
    final synchronized void write(DataOutputStream out) throws IOException {
        // The record order must match read exactly; writeUTF rejects a string whose encoding
        // exceeds 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * This method needs no lock, since the new map is not visible elsewhere until it is returned;
     * a count of zero or less gives an empty map.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // An unknown state name throws IllegalArgumentException, which the loader reports as
            // ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.filePath);
            // A parcel has no boolean slot here, so the flag travels as 1 or 0 and is read back as
            // nonzero meaning true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
