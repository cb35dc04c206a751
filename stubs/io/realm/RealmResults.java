// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A live query result: it runs its query again whenever the database changed since last read. */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final RealmStore store;
    private final RealmQuery<E> query;
    private List<E> cache;
    private long cacheVersion;

    RealmResults(Realm realm, RealmStore store, RealmQuery<E> query) {
        this.realm = realm;
        this.store = store;
        this.query = query;
    }

    private synchronized List<E> data() {
        long version = store.version();
        // Inside a write transaction the result follows every change, as field writes are not seen.
        if (cache == null || version != cacheVersion || store.inTransaction()) {
            cache = query.run();
            cacheVersion = version;
        }
        return cache;
    }

    @Override
    public E get(int index) {
        return data().get(index);
    }

    @Override
    public int size() {
        return data().size();
    }

    /** Iterates over the contents as they are now; removing through it leaves the database alone. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(data()).iterator();
    }

    public E first() {
        List<E> d = data();
        if (d.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return d.get(0);
    }

    public E last() {
        List<E> d = data();
        if (d.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return d.get(d.size() - 1);
    }

    /** mode 1 gives the largest value, 0 the sum; null values are skipped. */
    static Number aggregate(List<?> items, String field, int mode) {
        Number out = null;
        boolean whole = true;
        double sum = 0;
        for (Object o : items) {
            Object v = RealmQuery.value(o, field);
            if (!(v instanceof Number)) continue;
            Number n = (Number) v;
            whole &= !(v instanceof Double || v instanceof Float);
            sum += n.doubleValue();
            if (out == null || mode * Double.compare(n.doubleValue(), out.doubleValue()) > 0) out = n;
        }
        if (mode != 0) return out;
        return whole ? (Number) (long) sum : (Number) sum;
    }

    public Number max(String field) {
        return aggregate(data(), field, 1);
    }

    public Number sum(String field) {
        return aggregate(data(), field, 0);
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.watch(this, listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store.watch(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        store.unwatch(this, null);
    }
}
