// Stand-in for the Realm database (its Kotlin extensions), written for this project: the served
// Realm cannot load on a JVM (Android-only native library) and lacks the sync API this app calls.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

inline fun <reified T : RealmModel> Realm.createObject(primaryKeyValue: Any?): T = this.createObject(T::class.java, primaryKeyValue)
