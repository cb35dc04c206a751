package com.ixteria.agenda

import io.realm.aj
import java.util.Date

open class DateItem: aj(), MyRealmObject {
    override var id: Long = 0
    lateinit var date: Date
    var color: Int? = null
    var isHoliday = false
}
