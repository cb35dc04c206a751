/*
 * Realm entity that marks one date with an optional color and a holiday flag.
 */
package com.ixteria.agenda

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class DateItem: RealmObject(), MyRealmObject {
    @PrimaryKey
    override var id: Long = 0
    lateinit var date: Date
    var color: Int? = null
    var isHoliday = false
}
