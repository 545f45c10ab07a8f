// Stand-in for Firebase Realtime Database's Query: ordering (by key or by a child's value), startAt
// / endAt bounds and limitToLast over the in-memory tree of FirebaseDatabase; listeners on a query
// see only the matching children, in query order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private final String orderChild; // null: by key
    private final String start, end;
    private final int limitLast;     // 0: no limit

    Query(List<String> path, String orderChild, String start, String end, int limitLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limitLast = limitLast;
    }

    /**
     * Each call here just replaces the order, start, end or limit it sets and never fails, whereas
     * Firebase throws when a query gets a second orderBy call or a second startAt or endAt.
     */
    public Query orderByKey() { return new Query(path, null, start, end, limitLast); }

    public Query orderByChild(String child) { return new Query(path, child, start, end, limitLast); }

    public Query startAt(String value) { return new Query(path, orderChild, value, end, limitLast); }

    public Query endAt(String value) { return new Query(path, orderChild, start, value, limitLast); }

    /**
     * A limit of 0 or below switches the limit off here, since limitLast 0 means no limit, whereas
     * Firebase throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) { return new Query(path, orderChild, start, end, limit); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addRegistration(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addRegistration(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot s = new DataSnapshot(ref(), view(FirebaseDatabase.get(path)));
        FirebaseDatabase.post(() -> listener.onDataChange(s));
    }

    public void removeEventListener(ValueEventListener listener) { FirebaseDatabase.removeRegistration(this, listener); }

    public void removeEventListener(ChildEventListener listener) { FirebaseDatabase.removeRegistration(this, listener); }

    DatabaseReference ref() { return new DatabaseReference(path); }

    boolean isDefault() { return orderChild == null && start == null && end == null && limitLast == 0; }

    String spec() { return orderChild + "|" + start + "|" + end + "|" + limitLast; }

    /** The part of a stored node this query selects, as an ordered map (or the node itself). */
    Object view(Object node) {
        if (isDefault()) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(FirebaseDatabase.asMap(node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        Comparator<Map.Entry<String, Object>> order = orderChild == null ? byKey
                : ((Comparator<Map.Entry<String, Object>>) (a, b) -> compareValues(childOf(a.getValue()), childOf(b.getValue())))
                        .thenComparing(byKey);
        entries.sort(order);
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            Object sortValue = orderChild == null ? null : childOf(e.getValue());
            if (start != null && (orderChild == null ? FirebaseDatabase.KEYS.compare(e.getKey(), start) : compareValues(sortValue, start)) < 0) continue;
            if (end != null && (orderChild == null ? FirebaseDatabase.KEYS.compare(e.getKey(), end) : compareValues(sortValue, end)) > 0) continue;
            kept.add(e);
        }
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object childOf(Object node) {
        for (String k : FirebaseDatabase.split(orderChild)) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    // Firebase order of values: missing, false, true, numbers, strings, objects.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
