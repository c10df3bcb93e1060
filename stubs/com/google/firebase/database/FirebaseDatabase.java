/*
 * STAND-IN for the Firebase Realtime Database Android client (Google's server and its client are not
 * available here). One in-memory tree for the life of the process, seeded from stubs/firebase-seed.json;
 * no sign-in, offline cache or persistence. Only the members that the app calls.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The tree: String leaves and Map nodes, never changed in place, so a snapshot can keep a node. */
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Needs no FirebaseApp to be set up first, unlike the library's getInstance, which throws when
     * the default app is not initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            root = fromJson(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read firebase-seed.json", e);
        }
    }

    /**
     * Keys are not checked, unlike the library, which throws on a path holding '.', '#', '$', '['
     * or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    synchronized void write(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, toTree(value));
        for (Listener l : new ArrayList<>(listeners)) {
            Object now = get(root, l.path);
            if (!Objects.equals(get(old, l.path), now)) {
                post(l.path, now, l.listener);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        if (!once) {
            listeners.add(new Listener(path, listener));
        }
        post(path, get(root, path), listener);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        listeners.removeIf(l -> l.listener == listener && l.path.equals(path));
    }

    private static void post(List<String> path, Object value, ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path; empty nodes disappear, as in Firebase. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A String, a Map, or an object's public fields (null ones left out). */
    private static Object toTree(Object value) {
        // Numbers, booleans, lists and getter-only objects have no public instance fields, so they
        // become null here and the write removes the key, unlike the library, which stores them.
        if (value == null || value instanceof String) {
            return value;
        }
        Map<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            for (java.lang.reflect.Field f : value.getClass().getFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    try {
                        putChild(node, f.getName(), f.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static Object fromJson(Object json) {
        if (!(json instanceof JSONObject)) {
            // Seed numbers and booleans become text here, whereas the library returns them as
            // Long, Double or Boolean.
            return String.valueOf(json);
        }
        Map<String, Object> node = new HashMap<>();
        Iterator<String> keys = ((JSONObject) json).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            node.put(key, fromJson(((JSONObject) json).opt(key)));
        }
        return node;
    }

    private static class Listener {
        final List<String> path;
        final ValueEventListener listener;

        Listener(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
