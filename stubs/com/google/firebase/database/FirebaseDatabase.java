// Stand-in for Firebase Realtime Database's FirebaseDatabase: a working in-memory replacement. One
// JSON tree per process (immutable nodes, copied along the written path), event registrations that
// are diffed after every write, and callbacks posted to the main looper. Offline only
// `.info/connected` changes; local reads, writes and listeners go on.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    private static Object root = initialTree();
    private static final List<Registration> registrations = new ArrayList<>();

    /** Keys sort like Firebase: 32-bit integer keys numerically first, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(new ArrayList<>()); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(split(path)); }

    public void goOnline() { setConnected(true); }

    public void goOffline() { setConnected(false); }

    /** For tests (many run in one JVM): empties the tree, goes online and drops every listener. */
    public static void resetForTests() {
        synchronized (LOCK) {
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            root = initialTree();
        }
    }

    private static Object initialTree() {
        return setIn(null, Arrays.asList(".info", "connected"), 0, true);
    }

    private static void setConnected(boolean connected) {
        synchronized (LOCK) {
            root = setIn(root, Arrays.asList(".info", "connected"), 0, connected);
            dispatch(null);
        }
    }

    // ---- tree ----

    static List<String> split(String path) {
        // Segments are not checked here, whereas Firebase throws for a path holding '.', '#', '$',
        // '[' or ']' outside its .info location.
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    /** The stored node at a path: a sorted map, a Long, Double, Boolean, String or null. */
    static Object get(List<String> path) {
        synchronized (LOCK) {
            Object node = root;
            for (String k : path) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            if (path.isEmpty() && node instanceof Map && ((Map<?, ?>) node).containsKey(".info")) {
                TreeMap<String, Object> copy = new TreeMap<>(KEYS);
                copy.putAll(asMap(node));
                copy.remove(".info");
                node = copy.isEmpty() ? null : copy;
            }
            return node;
        }
    }

    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll(asMap(node));
        Object child = setIn(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Writes each path's value (given in caller form; null deletes), then raises the events. */
    static void write(Map<List<String>, Object> writes) {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                root = setIn(root, w.getKey(), 0, normalize(w.getValue(), now));
            }
            dispatch(null);
        }
    }

    /** Turns a written value into tree form: sorted maps, Long, Double, Boolean, String. */
    static Object normalize(Object v, long now) {
        if (v == null || v instanceof Boolean || v instanceof String) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
        if (v instanceof List) {
            Map<String, Object> indexed = new LinkedHashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) indexed.put(String.valueOf(i), list.get(i));
            v = indexed;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // The timestamp comes from this device's clock when the write is made, whereas
            // Firebase first shows an estimate and then uses the server's time.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            TreeMap<String, Object> out = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) out.put(String.valueOf(e.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        // Any other class ends up here, beans included, which Firebase would store as a map of
        // their properties; map keys of other types are turned into strings rather than refused.
        throw new IllegalArgumentException("Unsupported database value type: " + v.getClass().getName());
    }

    /** Tree form to the caller's form: maps with dense integer keys become lists. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = asMap(node);
        int max = -1;
        boolean list = true;
        for (String k : map.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) { list = false; break; }
            max = Math.max(max, i);
        }
        if (list && max < 2 * map.size()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i <= max; i++) out.add(plain(map.get(String.valueOf(i))));
            return out;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
    }

    // ---- events ----

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static final class Registration {
        final Query query;
        final Object listener;
        Object last;
        boolean active = true;

        Registration(Query query, Object listener) { this.query = query; this.listener = listener; }
    }

    static void addRegistration(Query query, Object listener) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener);
            registrations.add(r);
            dispatch(r);
        }
    }

    static void removeRegistration(Query query, Object listener) {
        synchronized (LOCK) {
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.listener == listener && r.query.path.equals(query.path)
                        && (query.isDefault() || r.query.spec().equals(query.spec()))) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
        }
    }

    /** Diffs every registration's view (or only a new one's, against nothing) and posts the
     *  events: child events first, then value events, as Firebase raises them. */
    private static void dispatch(Registration only) {
        List<Runnable> events = new ArrayList<>(), valueEvents = new ArrayList<>();
        for (Registration r : only != null ? Arrays.asList(only) : registrations) {
            Object now = r.query.view(get(r.query.path));
            Object before = r.last;
            r.last = now;
            if (r.listener instanceof ValueEventListener) {
                if (only != null || !Objects.equals(before, now)) {
                    DataSnapshot s = new DataSnapshot(r.query.ref(), now);
                    valueEvents.add(() -> { if (r.active) ((ValueEventListener) r.listener).onDataChange(s); });
                }
            } else {
                childEvents(r, asMap(before), asMap(now), events);
            }
        }
        events.addAll(valueEvents);
        if (!events.isEmpty()) post(() -> { for (Runnable e : events) e.run(); });
    }

    private static void childEvents(Registration r, Map<String, Object> before, Map<String, Object> now,
                                    List<Runnable> events) {
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.ref();
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                events.add(() -> { if (r.active) l.onChildRemoved(s); });
            }
        }
        // Only added, changed and removed are raised here: onChildMoved and onCancelled never are,
        // whereas Firebase raises a move when a child's place in the order changes and a cancel
        // when a read is refused.
        for (int pass = 0; pass < 2; pass++) {
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String p = prev;
                if (pass == 0 && !before.containsKey(e.getKey())) {
                    events.add(() -> { if (r.active) l.onChildAdded(s, p); });
                } else if (pass == 1 && before.containsKey(e.getKey())
                        && !Objects.equals(before.get(e.getKey()), e.getValue())) {
                    events.add(() -> { if (r.active) l.onChildChanged(s, p); });
                }
                prev = e.getKey();
            }
        }
    }
}
