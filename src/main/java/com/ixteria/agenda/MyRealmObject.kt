package com.ixteria.agenda

import io.realm.RealmModel

/**
 * Adds a mutable Long id to everything that extends RealmModel.
 */
interface MyRealmObject : RealmModel {
    var id: Long
}
