/*
 * STAND-IN for the Firebase Realtime Database Android client: an unchanging view of one node of
 * the in-memory tree. Only the members that the app calls.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        List<String> segments = DatabaseReference.split(path);
        return new DataSnapshot(segments.get(segments.size() - 1), FirebaseDatabase.get(value, segments));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, DatabaseReference.split(path)) != null;
    }

    /** Children in Firebase's key order: integer keys first, by number, then the rest by text. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) value).keySet()) {
                keys.add((String) k);
            }
            Collections.sort(keys, (a, b) -> {
                Integer ia = asInt(a), ib = asInt(b);
                if (ia != null && ib != null) return ia.compareTo(ib);
                if (ia != null || ib != null) return ia != null ? -1 : 1;
                return a.compareTo(b);
            });
            for (String k : keys) {
                children.add(new DataSnapshot(k, ((Map<?, ?>) value).get(k)));
            }
        }
        return children;
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A leaf's text for String.class; otherwise a new object filled from the children through its
     * setters or public fields, skipping children it has no property for. Null where nothing is stored.
     */
    public <T> T getValue(Class<T> type) {
        if (value == null || type == String.class) {
            return value instanceof String ? type.cast(value) : null;
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    set(object, (String) e.getKey(), e.getValue());
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot fill " + type.getName(), e);
        }
    }

    private static void set(Object object, String name, Object child) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : object.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(child)) {
                m.invoke(object, child);
                return;
            }
        }
        for (Field f : object.getClass().getFields()) {
            if (f.getName().equals(name) && f.getType().isInstance(child)) {
                f.set(object, child);
                return;
            }
        }
    }
}
