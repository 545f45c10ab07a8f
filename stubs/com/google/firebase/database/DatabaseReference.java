// Stand-in for Firebase Realtime Database's DatabaseReference: a path into FirebaseDatabase's
// in-memory tree with child, push (time-ordered keys), setValue, updateChildren (multi-path, null
// deletes), removeValue and runTransaction. Writes apply at once; completion listeners are posted
// to the main looper after the events; returned Tasks are already complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) { super(Collections.unmodifiableList(path), null, null, null, 0); }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(p);
    }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    /** A child with a unique key: 8 characters of time, then 12 random ones (counted up within a millisecond). */
    public DatabaseReference push() {
        char[] id = new char[20];
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                for (int i = 11; i >= 0 && ++lastRandom[i] == 64; i--) lastRandom[i] = 0;
            } else {
                for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
            for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return child(new String(id));
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    /** The priority is accepted and not kept (nothing here orders by priority). */
    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(child(e.getKey()).path, e.getValue());
        FirebaseDatabase.write(writes);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        complete(listener);
    }

    public Task<Void> removeValue() { return setValue(null); }

    public void removeValue(CompletionListener listener) { setValue(null, listener); }

    /** Runs the handler once on the current data (there is no server to race with) and commits a success. */
    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result;
        synchronized (FirebaseDatabase.LOCK) {
            result = handler.doTransaction(new MutableData(FirebaseDatabase.plain(FirebaseDatabase.get(path))));
            if (result.success) setValue(result.data.getValue());
        }
        DataSnapshot s = new DataSnapshot(this, FirebaseDatabase.get(path));
        FirebaseDatabase.post(() -> handler.onComplete(null, result.success, s));
    }

    private void complete(CompletionListener listener) {
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }
}
