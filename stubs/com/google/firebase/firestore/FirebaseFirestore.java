// Stand-in for Cloud Firestore (FirebaseFirestore). The "server" is a static in-memory store for
// the process, so a second device (fresh app data, same account) in the same process sees the
// documents; each app keeps its own local cache (in its SharedPreferences when persistence is on)
// of the documents it wrote or read, which is what Source.CACHE answers from.
package com.google.firebase.firestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final String PREFS = "firestore_standin";
    private static final String KEY_CACHE = "cache";

    /** Document path -> fields, for every app in the process. */
    private static final Map<String, HashMap<String, Object>> SERVER = new LinkedHashMap<>();

    private static FirebaseFirestore instance;

    private final Context context;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private LinkedHashMap<String, HashMap<String, Object>> cache;

    private FirebaseFirestore(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseFirestore getInstance() {
        Context appContext = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseFirestore(appContext);
        }
        return instance;
    }

    /** Test hook: empties the server store of the process. */
    public static void resetStandIn() {
        synchronized (SERVER) {
            SERVER.clear();
        }
    }

    /**
     * New settings are accepted at any time, unlike Firestore, which throws IllegalStateException
     * once the instance has been used; a cache that is already loaded is not reread.
     */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- server and cache, for the references of this package ----

    static HashMap<String, Object> readServer(String path) {
        synchronized (SERVER) {
            HashMap<String, Object> data = SERVER.get(path);
            return data == null ? null : new HashMap<>(data);
        }
    }

    static HashMap<String, Object> writeServer(String path, HashMap<String, Object> data) {
        synchronized (SERVER) {
            HashMap<String, Object> stored = SERVER.get(path);
            HashMap<String, Object> result = stored != null ? new HashMap<>(stored) : new HashMap<String, Object>();
            result.putAll(data);
            SERVER.put(path, result);
            return new HashMap<>(result);
        }
    }

    synchronized HashMap<String, Object> readCache(String path) {
        HashMap<String, Object> data = cache().get(path);
        return data == null ? null : new HashMap<>(data);
    }

    synchronized List<String> cachePaths(String collectionPath) {
        return inCollection(cache().keySet(), collectionPath);
    }

    synchronized void updateCache(String path, HashMap<String, Object> data) {
        if (data == null) {
            cache().remove(path);
        } else {
            cache().put(path, new HashMap<>(data));
        }
        if (settings.isPersistenceEnabled()) {
            saveCache();
        }
    }

    private static List<String> inCollection(Iterable<String> paths, String collectionPath) {
        List<String> found = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String path : paths) {
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                found.add(path);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, HashMap<String, Object>> cache() {
        if (cache == null) {
            cache = new LinkedHashMap<>();
            String stored = prefs().getString(KEY_CACHE, null);
            if (settings.isPersistenceEnabled() && stored != null) {
                try (ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
                    cache = (LinkedHashMap<String, HashMap<String, Object>>) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    // An unreadable cache is dropped, as a corrupt local store would be.
                    cache = new LinkedHashMap<>();
                }
            }
        }
        return cache;
    }

    /**
     * On each update, the whole cache goes through Java serialization into one preference, so
     * every field value must be Serializable; Firestore keeps its cache in a local database
     * instead.
     */
    private void saveCache() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(cache);
            out.flush();
            prefs().edit().putString(KEY_CACHE, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the local cache", e);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
