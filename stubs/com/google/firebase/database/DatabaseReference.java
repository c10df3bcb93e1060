/*
 * STAND-IN for the Firebase Realtime Database Android client: a path in the in-memory tree of
 * FirebaseDatabase. Only the members that the app calls.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /** Segments of a path; empty ones, as from a trailing slash, are ignored. */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return segments;
    }

    public DatabaseReference child(String pathString) {
        List<String> child = new ArrayList<>(path);
        child.addAll(split(pathString));
        return new DatabaseReference(db, child);
    }

    /** Stores a String, a Map or an object's public fields here; null removes the node. */
    public void setValue(Object value) {
        db.write(path, value);
    }

    /** Called on the main looper with the current value, then after every change here or below. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }
}
