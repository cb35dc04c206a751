package com.ixteria.agenda

import io.realm.RealmObject

/** implementation of realm hashmap; invalid realm objects are returned as null. */class RealmHashMap<E : RealmObject> : HashMap<Int, E>() {

    override fun get(index: Int): E? {
        val value = super.get(index)
        if (value != null) {
            // An entry whose isValid is false is reported as missing, the same as an absent key.
            return if (!value.isValid) null else value
        }
        return null
    }
}
