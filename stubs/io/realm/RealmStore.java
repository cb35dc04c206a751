// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory database: the objects of one configuration (the stored instances are the managed
 * objects), its write lock and the change listeners registered on its objects and collections.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    /** The store each managed object belongs to, or DELETED once it was deleted. */
    private static final Map<Object, RealmStore> OWNERS = Collections.synchronizedMap(new IdentityHashMap<Object, RealmStore>());
    static final RealmStore DELETED = new RealmStore();
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field[]> LINKS = new ConcurrentHashMap<>();
    /** How many links deep a change in a linked object counts as a change of the object. */
    private static final int DEPTH = 2;

    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private int openCount;
    private volatile long version;

    static RealmStore open(String key) {
        synchronized (STORES) {
            RealmStore store = STORES.get(key);
            if (store == null) STORES.put(key, store = new RealmStore());
            store.openCount++;
            return store;
        }
    }

    /** Listeners live as long as an instance of their realm is open. */
    void close() {
        synchronized (STORES) {
            // Listeners here belong to the store, not to an instance: they survive until every
            // instance of the configuration is closed. Realm ties them to the thread's instance.
            if (--openCount == 0) watches.clear();
        }
    }

    static RealmStore of(Object model) {
        return OWNERS.get(model);
    }

    long version() {
        return version;
    }

    synchronized void touch() {
        version++;
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWrite() {
        if (!inTransaction()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    void begin() {
        if (inTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        writeLock.lock();
    }

    /** Ends the write transaction and tells the listeners what changed (nothing is rolled back). */
    void end() {
        checkWrite();
        touch();
        writeLock.unlock();
        Looper here = Looper.myLooper();
        for (Watch w : watches) {
            // A watch registered on a thread without a looper has a null looper. It is then
            // checked on whatever thread ends the transaction, whereas Realm refuses to add
            // listeners on a thread without a looper.
            if (w.looper == null || w.looper == here) check(w);
            else new Handler(w.looper).post(() -> check(w));
        }
    }

    synchronized List<Object> table(Class<?> c) {
        List<Object> t = tables.get(c);
        return t == null ? new ArrayList<>() : new ArrayList<>(t);
    }

    private synchronized Object find(Class<?> c, Field pk, Object key) {
        List<Object> t = tables.get(c);
        if (t != null) for (Object o : t) if (Objects.equals(get(pk, o), key)) return o;
        return null;
    }

    <E> E create(Class<E> c, Object key) {
        checkWrite();
        Field pk = primaryKey(c);
        if (pk == null) throw new IllegalStateException("'" + c.getSimpleName() + "' has no primary key defined");
        if (key instanceof Number) {
            Class<?> t = pk.getType();
            Number n = (Number) key;
            key = t == long.class || t == Long.class ? (Object) n.longValue() : t == int.class || t == Integer.class ? (Object) n.intValue() : key;
        }
        if (find(c, pk, key) != null) throw new IllegalArgumentException("Primary key value already exists: " + key);
        E o = newInstance(c);
        set(pk, o, key);
        add(o);
        return o;
    }

    private void add(Object o) {
        synchronized (this) {
            List<Object> t = tables.get(o.getClass());
            if (t == null) tables.put(o.getClass(), t = new ArrayList<>());
            t.add(o);
            // The stored instance is the caller's plain object, so field writes on it are ordinary
            // Java writes. Unlike Realm, nothing refuses them outside a write transaction or from
            // another thread, and they do not advance the version.
            OWNERS.put(o, this);
            version++;
        }
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmList) ((RealmList<?>) v).attach(this, o);
        }
        for (Field f : links(o.getClass())) set(f, o, backLinks(o, f));
    }

    /** A live result of the objects whose named field points at the target, or whose list holds it. */
    private RealmResults<Object> backLinks(Object target, Field f) {
        Class<?> source = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
        String name = f.getAnnotation(LinkingObjects.class).value();
        RealmQuery<Object> query = new RealmQuery<>(null, this, () -> table(source));
        query.add(o -> {
            Object v = RealmQuery.value(o, name);
            if (v instanceof RealmList) for (Object e : (RealmList<?>) v) if (e == target) return true;
            return v == target;
        });
        return new RealmResults<>(null, this, query);
    }

    /** Copies an unmanaged object, and the objects it links to, into the store. */
    @SuppressWarnings("unchecked")
    <E> E copyIn(E o, boolean update, Map<Object, Object> done) {
        if (o == null) return null;
        RealmStore owner = of(o);
        if (owner == this) return o;
        if (owner == DELETED) throw new IllegalArgumentException("Only valid objects can be copied to Realm.");
        Object copy = done.get(o);
        if (copy != null) return (E) copy;
        Class<?> c = o.getClass();
        Field pk = primaryKey(c);
        Object existing = pk == null ? null : find(c, pk, get(pk, o));
        if (existing != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + get(pk, o));
        copy = existing != null ? existing : newInstance(c);
        done.put(o, copy);
        if (existing == null) add(copy);
        for (Field f : fields(c)) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) get(f, copy);
                if (list == null) {
                    set(f, copy, list = new RealmList<>());
                    list.attach(this, copy);
                }
                List<Object> items = new ArrayList<>();
                for (Object e : (RealmList<?>) v) items.add(copyIn(e, update, done));
                list.reset(items);
            } else set(f, copy, v instanceof RealmModel ? copyIn(v, update, done) : v instanceof Date ? new Date(((Date) v).getTime()) : v);
        }
        touch();
        return (E) copy;
    }

    /** A detached deep copy; back-links and ignored fields are left as the constructor sets them. */
    @SuppressWarnings("unchecked")
    static <E> E copyOut(E o, Map<Object, Object> done) {
        if (o == null) return null;
        Object copy = done.get(o);
        if (copy != null) return (E) copy;
        copy = newInstance(o.getClass());
        done.put(o, copy);
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<?>) v) list.add(copyOut(e, done));
                set(f, copy, list);
            } else set(f, copy, v instanceof RealmModel ? copyOut(v, done) : v instanceof Date ? new Date(((Date) v).getTime()) : v);
        }
        return (E) copy;
    }

    /** Deletes the object; links to it become null and lists drop it. */
    void remove(Object o) {
        checkWrite();
        synchronized (this) {
            List<Object> t = tables.get(o.getClass());
            if (t != null) for (Iterator<Object> it = t.iterator(); it.hasNext(); ) if (it.next() == o) it.remove();
            // A deleted object keeps its last field values and can still be read. Realm throws
            // IllegalStateException when a deleted managed object is accessed.
            OWNERS.put(o, DELETED);
            for (List<Object> table : tables.values())
                for (Object x : table)
                    for (Field f : fields(x.getClass())) {
                        Object v = get(f, x);
                        if (v == o) set(f, x, null);
                        else if (v instanceof RealmList) ((RealmList<?>) v).drop(o);
                    }
            version++;
        }
    }

    // Change listeners: each keeps a snapshot of what it saw last and is told the difference.

    private static final class Watch {
        final Object target;
        final Object listener;
        final Looper looper = Looper.myLooper();
        Object state;

        Watch(Object target, Object listener) {
            this.target = target;
            this.listener = listener;
        }
    }

    void watch(Object target, Object listener) {
        Watch w = new Watch(target, listener);
        w.state = snapshot(target);
        watches.add(w);
    }

    void unwatch(Object target, Object listener) {
        for (Watch w : watches) if (w.target == target && (listener == null || w.listener == listener)) watches.remove(w);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void check(Watch w) {
        if (!watches.contains(w)) return;
        Object t = w.target;
        if (t instanceof RealmCollection) {
            if (!((RealmCollection<?>) t).isValid()) {
                watches.remove(w);
                return;
            }
            Snapshot now = (Snapshot) snapshot(t);
            ListChange change = ((Snapshot) w.state).diff(now);
            if (change == null) return;
            w.state = now;
            if (w.listener instanceof OrderedRealmCollectionChangeListener) ((OrderedRealmCollectionChangeListener) w.listener).onChange(t, change);
            else ((RealmChangeListener) w.listener).onChange(t);
            return;
        }
        boolean deleted = of(t) == DELETED;
        List<String> changed = new ArrayList<>();
        if (deleted) watches.remove(w);
        else {
            List<Object> now = (List<Object>) snapshot(t), before = (List<Object>) w.state;
            Field[] fs = fields(t.getClass());
            for (int i = 0; i < fs.length; i++) if (!Objects.equals(before.get(i), now.get(i))) changed.add(fs[i].getName());
            if (changed.isEmpty()) return;
            w.state = now;
        }
        if (w.listener instanceof RealmObjectChangeListener)
            ((RealmObjectChangeListener) w.listener).onChange((RealmModel) t, new ObjectChange(changed.toArray(new String[0]), deleted));
        else ((RealmChangeListener) w.listener).onChange(t);
    }

    private static Object snapshot(Object target) {
        if (!(target instanceof RealmCollection)) return fieldsOf(target, DEPTH);
        Snapshot s = new Snapshot();
        for (Object e : (Collection<?>) target) {
            s.items.add(e);
            s.values.add(fieldsOf(e, DEPTH));
        }
        return s;
    }

    private static List<Object> fieldsOf(Object o, int depth) {
        List<Object> out = new ArrayList<>();
        for (Field f : fields(o.getClass())) out.add(snap(get(f, o), depth));
        // The objects linking here count as linked ones: one joining, leaving or changing changes this one.
        if (depth > 0) for (Field f : links(o.getClass())) out.add(snap(get(f, o), depth - 1));
        return out;
    }

    private static Object snap(Object v, int depth) {
        if (v instanceof RealmModel) return depth > 0 && of(v) != DELETED ? Arrays.asList(new Same(v), fieldsOf(v, depth - 1)) : new Same(v);
        if (v instanceof RealmList || v instanceof RealmResults) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) v) out.add(snap(e, depth));
            return out;
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    private static final class Same {
        final Object o;

        Same(Object o) {
            this.o = o;
        }

        @Override
        public boolean equals(Object x) {
            return x instanceof Same && ((Same) x).o == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }
    }

    private static final class Snapshot {
        final List<Object> items = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        /** Pairs the old and new contents along their longest common run of the same objects. */
        ListChange diff(Snapshot now) {
            List<Object> a = items, b = now.items;
            int n = a.size(), m = b.size(), start = 0, endA = n, endB = m;
            while (start < n && start < m && a.get(start) == b.get(start)) start++;
            while (endA > start && endB > start && a.get(endA - 1) == b.get(endB - 1)) {
                endA--;
                endB--;
            }
            int[][] lcs = new int[endA - start + 1][endB - start + 1];
            for (int i = endA - 1; i >= start; i--)
                for (int j = endB - 1; j >= start; j--)
                    lcs[i - start][j - start] = a.get(i) == b.get(j) ? lcs[i - start + 1][j - start + 1] + 1
                            : Math.max(lcs[i - start + 1][j - start], lcs[i - start][j - start + 1]);
            List<Integer> del = new ArrayList<>(), ins = new ArrayList<>(), chg = new ArrayList<>();
            for (int k = 0; k < start; k++) if (!Objects.equals(values.get(k), now.values.get(k))) chg.add(k);
            int i = start, j = start;
            while (i < endA && j < endB) {
                if (a.get(i) == b.get(j)) {
                    if (!Objects.equals(values.get(i), now.values.get(j))) chg.add(j);
                    i++;
                    j++;
                } else if (lcs[i - start + 1][j - start] >= lcs[i - start][j - start + 1]) del.add(i++);
                else ins.add(j++);
            }
            while (i < endA) del.add(i++);
            while (j < endB) ins.add(j++);
            for (int k = 0; k < n - endA; k++) if (!Objects.equals(values.get(endA + k), now.values.get(endB + k))) chg.add(endB + k);
            return del.isEmpty() && ins.isEmpty() && chg.isEmpty() ? null : new ListChange(del, ins, chg);
        }
    }

    private static final class ListChange implements OrderedCollectionChangeSet {
        private final int[] deletions, insertions, changes;

        ListChange(List<Integer> deletions, List<Integer> insertions, List<Integer> changes) {
            this.deletions = deletions.stream().mapToInt(i -> i).toArray();
            this.insertions = insertions.stream().mapToInt(i -> i).toArray();
            this.changes = changes.stream().mapToInt(i -> i).toArray();
        }

        public int[] getDeletions() { return deletions; }

        public int[] getInsertions() { return insertions; }

        public int[] getChanges() { return changes; }
    }

    private static final class ObjectChange implements ObjectChangeSet {
        private final String[] fields;
        private final boolean deleted;

        ObjectChange(String[] fields, boolean deleted) {
            this.fields = fields;
            this.deleted = deleted;
        }

        public boolean isDeleted() { return deleted; }

        public String[] getChangedFields() { return fields; }

        public boolean isFieldChanged(String fieldName) { return Arrays.asList(fields).contains(fieldName); }
    }

    // Reflection over the model classes: their own and inherited fields are the stored properties.

    static Field[] fields(Class<?> c) {
        Field[] cached = FIELDS.get(c);
        if (cached != null) return cached;
        List<Field> out = new ArrayList<>(), links = new ArrayList<>();
        for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$") || f.isAnnotationPresent(Ignore.class))
                    continue;
                f.setAccessible(true);
                (f.isAnnotationPresent(LinkingObjects.class) ? links : out).add(f);
            }
        LINKS.put(c, links.toArray(new Field[0]));
        FIELDS.put(c, cached = out.toArray(new Field[0]));
        return cached;
    }

    private static Field[] links(Class<?> c) {
        fields(c);
        return LINKS.get(c);
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + c.getSimpleName());
    }

    private static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    private static <E> E newInstance(Class<E> c) {
        try {
            Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + c.getName(), e);
        }
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
