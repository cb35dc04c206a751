/*
 * Realm-stored schedule record with a title, status flags, one switch per weekday plus hol, and an
 * optional duration and start/end times.
 */
package com.ixteria.agenda

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Schedule : RealmObject(), MyRealmObject {
    /**
     * id is the primary key, so each stored Schedule needs a distinct value.
     */
    @PrimaryKey
    override var id: Long = 0
    var title: String = ""
    var isGenerated: Boolean = false
    var isActive: Boolean = true
    var mon: Boolean = true
    var tue: Boolean = true
    var wed: Boolean = true
    var thu: Boolean = true
    var fri: Boolean = true
    var sat: Boolean = true
    var sun: Boolean = true
    var hol: Boolean = true
    var duration: Double? = null
    var startTime: Date? = null
    var endTime: Date? = null
}
