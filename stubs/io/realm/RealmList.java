// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A list field of a model. Unmanaged it is a plain list; once its owner is stored it is managed:
 * unmanaged objects added to it are copied into the database, and deleted objects drop out of it.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    private RealmStore store;
    private Object owner;

    public RealmList() {
    }

    void attach(RealmStore store, Object owner) {
        this.store = store;
        this.owner = owner;
    }

    void reset(List<E> managed) {
        items.clear();
        items.addAll(managed);
        changed();
    }

    void drop(Object o) {
        if (items.removeIf(e -> e == o)) modCount++;
    }

    private void changed() {
        modCount++;
        if (store != null) store.touch();
    }

    private E managed(E e) {
        if (store == null) return e;
        store.checkWrite();
        return e instanceof RealmModel ? store.copyIn(e, true, new IdentityHashMap<>()) : e;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, managed(element));
        changed();
    }

    @Override
    public E set(int index, E element) {
        E old = items.set(index, managed(element));
        changed();
        return old;
    }

    @Override
    public E remove(int index) {
        if (store != null) store.checkWrite();
        E old = items.remove(index);
        changed();
        return old;
    }

    public E first() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(0);
    }

    public E last() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(items.size() - 1);
    }

    public Number max(String field) {
        return RealmResults.aggregate(items, field, 1);
    }

    public Number sum(String field) {
        return RealmResults.aggregate(items, field, 0);
    }

    public boolean isValid() {
        return store == null || RealmStore.of(owner) != RealmStore.DELETED;
    }

    private RealmStore managedStore() {
        if (store == null) throw new IllegalStateException("Only managed lists can have change listeners.");
        return store;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        managedStore().watch(this, listener);
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        managedStore().watch(this, listener);
    }

    public void removeAllChangeListeners() {
        managedStore().unwatch(this, null);
    }
}
