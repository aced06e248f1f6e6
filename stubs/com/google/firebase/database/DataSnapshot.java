// Stand-in for the Firebase Realtime Database client's snapshot: the value read at a path.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object a() {
        return value;
    }
}
