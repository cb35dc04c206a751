// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

/** One class of the schema seen by migrations; with no schema in memory its changes do nothing. */
public class RealmObjectSchema {
    RealmObjectSchema() {
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        return this;
    }

    /** Runs the function over every object of the class; there are none to migrate. */
    public RealmObjectSchema transform(Function function) {
        return this;
    }
}
