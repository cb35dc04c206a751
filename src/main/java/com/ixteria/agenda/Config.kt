/*
 * Realm record for one named setting with nullable int and string values.
 */
package com.ixteria.agenda

import io.realm.RealmObject

open class Config : RealmObject(), MyRealmObject {

    override var id: Long = 0
    var name: String = ""
    var intValue: Int? = null
    var stringValue: String? = null
}
