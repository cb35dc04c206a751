/*
 * Realm record for a task with an optional Note, a date, a duration, a done flag and a suffix that
 * starts empty.
 */
package com.ixteria.agenda

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Task : RealmObject(), MyRealmObject {


    @PrimaryKey
    override var id: Long = 0

    var note: Note? = null

    /**
     * Reading date before it is assigned throws.
     */
    lateinit var date: Date

    var duration: Double = 0.0

    var isDone: Boolean = false

    var suffix: String

    init {
        suffix = ""
    }
}
