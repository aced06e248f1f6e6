// Stand-in for the Firebase Realtime Database client: the database whose base URL is the
// system property firebase.database.url, read in its REST form (see DatabaseReference).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference a(String name) {
        return new DatabaseReference(name);
    }
}
