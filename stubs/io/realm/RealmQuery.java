// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions over the objects of one class (or of one collection). Consecutive conditions are
 * joined by AND, or() starts an alternative, beginGroup()/endGroup() bracket a part.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final RealmStore store;
    private final Supplier<List<?>> source;
    /** Open groups, innermost first; each is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String[] sortFields = {};
    private Sort[] sortOrders = {};

    RealmQuery(Realm realm, RealmStore store, Supplier<List<?>> source) {
        this.realm = realm;
        this.store = store;
        this.source = source;
        beginGroup();
    }

    RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(o)));
    }

    /** The value at a field name or a dotted path through linked objects ("group.id"). */
    static Object value(Object o, String path) {
        // Field names are resolved only when the query is run against an object. A misspelt name
        // over an empty class therefore raises nothing, unlike Realm, which throws
        // IllegalArgumentException as soon as the condition is added.
        for (String name : path.split("\\.")) {
            if (o == null) return null;
            o = RealmStore.get(RealmStore.field(o.getClass(), name), o);
        }
        return o;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        // A value of another type than the field's is reported here only when a non-null stored
        // value is compared with it. Realm checks the argument type against the field when the
        // condition is built.
        throw new IllegalArgumentException("Field type mismatch: " + a.getClass().getSimpleName() + " and " + b.getClass().getSimpleName());
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null || a instanceof RealmModel || b instanceof RealmModel ? a == b : compare(a, b) == 0;
    }

    private RealmQuery<E> equal(String field, Object value) {
        return add(o -> same(value(o, field), value));
    }

    /** Keeps objects whose value compares to the given one as the test says; a null never matches. */
    private RealmQuery<E> order(String field, Object value, Predicate<Integer> test) {
        return add(o -> {
            Object v = value(o, field);
            return v != null && test.test(compare(v, value));
        });
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return equal(field, value);
    }

    public RealmQuery<E> in(String field, Long[] values) {
        List<Long> list = Arrays.asList(values);
        return add(o -> {
            Object v = value(o, field);
            for (Long x : list) if (same(v, x)) return true;
            return false;
        });
    }

    public RealmQuery<E> isNull(String field) {
        return add(o -> value(o, field) == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(o -> value(o, field) != null);
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return order(field, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return order(field, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return order(field, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) {
        return order(field, value, c -> c <= 0);
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without beginGroup()");
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        sortFields = fields;
        sortOrders = orders;
        return this;
    }

    /** Runs the query over the current objects; nulls sort before any value. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        Predicate<Object> test = matcher(groups.getLast());
        List<E> out = new ArrayList<>();
        for (Object o : source.get()) if (test.test(o)) out.add((E) o);
        for (int i = sortFields.length - 1; i >= 0; i--) {
            String field = sortFields[i];
            Comparator<Object> c = (x, y) -> {
                Object a = value(x, field), b = value(y, field);
                return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
            };
            Collections.sort(out, sortOrders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        return out;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, store, this);
    }

    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return run().size();
    }

    public Number max(String field) {
        return RealmResults.aggregate(run(), field, 1);
    }
}
