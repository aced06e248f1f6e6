// Stand-in for the Firebase Realtime Database client's reference: reads the value at its path
// as GET base/path.json off the main thread, and answers the listener on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.net.URL;

/**
 * Each listener call reads the path once by a REST GET on a new thread and posts the outcome to
 * the main looper, unlike the real client's live connection.
 */
public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference a(String child) {
        return new DatabaseReference(path + "/" + child);
    }

    public void a(final ValueEventListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream inputStream = new URL(System.getProperty("firebase.database.url") + "/" + path + ".json").openStream()) {
                    Object value = new JSONTokener(new String(inputStream.readAllBytes(), "UTF-8")).nextValue();
                    final DataSnapshot dataSnapshot = new DataSnapshot(value == JSONObject.NULL ? null : value);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataChange(dataSnapshot);
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(new DatabaseError());
                        }
                    });
                }
            }
        }).start();
    }
}
