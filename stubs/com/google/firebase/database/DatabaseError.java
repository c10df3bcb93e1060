/*
 * STAND-IN for the Firebase Realtime Database Android client's error. The in-memory stand-in never
 * cancels a listener, so nothing creates one; it exists for the app's onCancelled handlers.
 */
package com.google.firebase.database;

public class DatabaseError {

    public Exception toException() {
        return new RuntimeException("Firebase Database error");
    }
}
