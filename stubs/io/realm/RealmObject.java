// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

/** Base class of the models; the stored instance is the managed object itself. */
public abstract class RealmObject implements RealmModel {

    private static RealmStore storeOf(Object object) {
        RealmStore store = RealmStore.of(object);
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm.");
        if (store == RealmStore.DELETED) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        return store;
    }

    /** Listeners of a deleted object are gone with it; adding or removing them does nothing. */
    private static void watch(Object object, Object listener, boolean add) {
        RealmStore store = RealmStore.of(object);
        if (store == null) throw new IllegalArgumentException("Cannot add or remove listeners of an unmanaged RealmObject (created outside of Realm).");
        if (store == RealmStore.DELETED) return;
        if (add) store.watch(object, listener);
        else store.unwatch(object, listener);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        storeOf(object).remove(object);
    }

    public final boolean isValid() {
        return isValid(this);
    }

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public static <E extends RealmModel> boolean isValid(E object) {
        return RealmStore.of(object) != RealmStore.DELETED;
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        addChangeListener((E) this, listener);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        addChangeListener((E) this, listener);
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmObjectChangeListener<E> listener) {
        watch(object, listener, true);
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) {
        watch(object, listener, true);
    }

    public final void removeAllChangeListeners() {
        removeAllChangeListeners(this);
    }

    public static <E extends RealmModel> void removeAllChangeListeners(E object) {
        watch(object, null, false);
    }
}
