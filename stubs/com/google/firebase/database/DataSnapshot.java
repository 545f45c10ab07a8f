// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of one node of
// FirebaseDatabase's in-memory tree. Values come out as plain Map, List, Long, Double, Boolean or
// String (whole numbers as Long).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() { return ref.getKey(); }

    public DatabaseReference getRef() { return ref; }

    public boolean exists() { return node != null; }

    public long getChildrenCount() { return FirebaseDatabase.asMap(node).size(); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(node).entrySet()) {
            out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return out;
    }

    public Object getValue() { return FirebaseDatabase.plain(node); }

    public Object getValue(boolean useExportFormat) { return getValue(); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object v = getValue();
        // Kotlin's Boolean::class.java and the like are primitive classes: compare with their boxes.
        Class<?> type = valueType == boolean.class ? Boolean.class : valueType == long.class ? Long.class
                : valueType == double.class ? Double.class : valueType == int.class ? Integer.class : valueType;
        if (v instanceof Number && type == Double.class) v = ((Number) v).doubleValue();
        if (v instanceof Long && type == Integer.class) v = ((Long) v).intValue();
        if (v != null && !type.isInstance(v)) {
            throw new ClassCastException("Can't convert " + v.getClass().getName() + " to " + valueType.getName());
        }
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) { return (T) getValue(); }
}
