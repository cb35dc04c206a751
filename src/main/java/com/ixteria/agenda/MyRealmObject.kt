package com.ixteria.agenda

import io.realm.ah

/**
 * Adds a mutable Long id to everything that extends ah.
 */
interface MyRealmObject : ah {
    var id: Long
}
