package com.ixteria.agenda

import io.realm.aj
import io.realm.an

open class Group: aj(), MyRealmObject {
    override var id: Long = 0
    var name: String = ""
    var emoji: String = ""
    var accessDates: String = ""
    var isHidden = false
    var isGenerated = false
    var color: Int? = null
    val notes: an<Note>? = null

    override fun toString(): String {
        return name
    }

    val title: String
        get() = "${ if (emoji.isBlank()) "\uD83D\uDCC2" else emoji} $name"
}
