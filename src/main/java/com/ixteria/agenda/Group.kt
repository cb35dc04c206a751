/*
 * Realm entity for a named group of notes. Realm fills notes with every Note whose group field
 * points to this group. toString returns the bare name, and title adds a prefix for display.
 */
package com.ixteria.agenda

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Group: RealmObject(), MyRealmObject {
    @PrimaryKey
    override var id: Long = 0
    var name: String = ""
    var emoji: String = ""
    var accessDates: String = ""
    var isHidden = false
    var isGenerated = false
    var color: Int? = null
    @LinkingObjects("group")
    val notes: RealmResults<Note>? = null

    override fun toString(): String {
        return name
    }

    val title: String
        get() = "${ if (emoji.isBlank()) "\uD83D\uDCC2" else emoji} $name"
}
