// Stands in for Realm (io.realm.Realm): an in-memory object store, kept per directory + name for the
// life of the process. Rows keyed by an @PrimaryKey field are replaced, others appended; queries
// return the stored objects themselves; copyFromRealm makes deep copies. As in Realm, a stored
// object's or a copy's RealmList field is never null. One write transaction at a time per store:
// beginTransaction takes the lock, commit, cancel or close releases it. The writing thread works on
// its own copy of the rows, which commitTransaction makes the committed rows and cancelTransaction
// drops; other threads read the committed rows.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    private static final Map<String, Store> STORES = new HashMap<>();

    final Store store;
    private boolean inTransaction = false;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Does nothing here, whereas the real Realm.init sets the library up with the app context;
     * nothing in this stub needs it to have run.
     */
    public static synchronized void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new Store();
                STORES.put(configuration.getPath(), store);
            }
            // Each call gives a new Realm over the shared store, whereas the real getInstance
            // returns the calling thread's cached, reference-counted instance.
            return new Realm(store);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction");
        }
        store.commit();
        inTransaction = false;
        store.writeLock.unlock();
    }

    public void cancelTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be cancelled outside a write transaction");
        }
        store.cancel();
        inTransaction = false;
        store.writeLock.unlock();
    }

    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        // Runs with no write-transaction check, unlike real Realm, which throws when no write
        // transaction is open.
        store.clear(clazz);
    }

    public void insertOrUpdate(RealmModel object) {
        // Stores the given object itself and needs no open transaction; real Realm copies the data
        // in and throws outside a write transaction.
        store.put(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            store.put(object);
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            // The returned list holds the given objects themselves, not the managed copies that
            // real Realm returns.
            store.put(object);
            stored.add(object);
        }
        return stored;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        if (realmObject == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        return deepCopy(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : realmObjects) {
            copies.add(deepCopy(object, done));
        }
        return copies;
    }

    static void deleteObject(RealmModel object) {
        List<Store> stores;
        synchronized (STORES) {
            stores = new ArrayList<>(STORES.values());
        }
        for (Store store : stores) {
            // Removes by identity from every store, with no write-transaction or managed-object
            // check, both of which real Realm makes.
            store.remove(object);
        }
    }

    /**
     * Every instance field of the class and its superclasses, as reflection reads them.
     */
    static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object readField(Object object, String fieldName) {
        for (Field field : fieldsOf(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T deepCopy(T object, Map<Object, Object> done) {
        if (object instanceof RealmList) {
            if (done.containsKey(object)) {
                return (T) done.get(object);
            }
            RealmList<Object> list = new RealmList<>();
            done.put(object, list);
            for (Object item : (RealmList<?>) object) {
                list.add(deepCopy(item, done));
            }
            return (T) list;
        }
        if (!(object instanceof RealmModel)) {
            return object;
        }
        if (done.containsKey(object)) {
            return (T) done.get(object);
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            done.put(object, copy);
            for (Field field : fieldsOf(object.getClass())) {
                field.set(copy, deepCopy(field.get(object), done));
            }
            fillLists(copy);
            return (T) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not copy " + object.getClass().getName(), e);
        }
    }

    /**
     * Sets each RealmList field that is null to an empty list.
     */
    private static void fillLists(Object object) {
        try {
            for (Field field : fieldsOf(object.getClass())) {
                if (field.getType() == RealmList.class && field.get(object) == null) {
                    field.set(object, new RealmList<>());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tables of one directory + name: one list of stored objects per class.
     */
    static class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        /** The committed rows. */
        private Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        /** The writing thread's rows while its transaction is open, else null. */
        private Map<Class<?>, List<Object>> pending;

        /** The rows the calling thread sees: its open transaction's, or the committed ones. */
        private Map<Class<?>, List<Object>> visible() {
            return pending != null && writeLock.isHeldByCurrentThread() ? pending : tables;
        }

        synchronized List<Object> rows(Class<?> clazz) {
            List<Object> rows = visible().get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }

        synchronized void put(Object object) {
            fillLists(object);
            List<Object> rows = visible().get(object.getClass());
            if (rows == null) {
                rows = new ArrayList<>();
                visible().put(object.getClass(), rows);
            }
            Field key = primaryKeyOf(object.getClass());
            if (key != null) {
                try {
                    Object value = key.get(object);
                    for (int i = 0; i < rows.size(); i++) {
                        if (Objects.equals(key.get(rows.get(i)), value)) {
                            rows.set(i, object);
                            return;
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            rows.add(object);
        }

        synchronized void remove(Object object) {
            List<Object> rows = visible().get(object.getClass());
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i) == object) {
                        rows.remove(i);
                        return;
                    }
                }
            }
        }

        synchronized void clear(Class<?> clazz) {
            visible().remove(clazz);
        }

        synchronized void begin() {
            pending = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                pending.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
        }

        synchronized void commit() {
            tables = pending;
            pending = null;
        }

        synchronized void cancel() {
            pending = null;
        }

        private static Field primaryKeyOf(Class<?> clazz) {
            for (Field field : fieldsOf(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            return null;
        }
    }
}
