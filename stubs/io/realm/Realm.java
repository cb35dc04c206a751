// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;

/** An open instance of one in-memory database; instances of equal configurations share it. */
public class Realm {
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration.storeKey());
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        // A null configuration is stored as given here, whereas Realm rejects it with
        // IllegalArgumentException.
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Each call builds a new instance over the shared store. Realm instead hands back one
        // reference-counted instance per thread and configuration.
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public void close() {
        if (closed) return;
        closed = true;
        store.close();
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        store.end();
    }

    /** Ends the transaction; changes already made stay (this stand-in keeps no undo log). */
    public void cancelTransaction() {
        store.end();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /** The transaction runs later on the main looper, in its own instance; then a callback follows. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkOpen();
        // The transaction runs on the main looper itself, not on a background thread as in Realm,
        // so it occupies that thread and the callback follows right after it.
        new Handler(Looper.getMainLooper()).post(() -> {
            Realm realm = getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                if (onError == null) throw e;
                onError.onError(e);
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) onSuccess.onSuccess();
        });
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        store.checkWrite();
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        RealmStore owner = RealmStore.of(object);
        if (owner == null || owner == RealmStore.DELETED) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return RealmStore.copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store, () -> store.table(clazz));
    }
}
