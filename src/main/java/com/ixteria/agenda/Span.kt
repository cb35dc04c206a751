/*
 * Realm record for a styled range of a Content's text, with type code, start and end offsets,
 * optional colors and an optional URL.
 */
package com.ixteria.agenda

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Span : RealmObject(), MyRealmObject {

    @PrimaryKey
    override var id: Long = 0
    var type: Int

    var start: Int = 0

    var end: Int = 0

    var textColor: Int? = null

    var highlightColor: Int? = null

    var url: String? = null


    /**
     * type stays -1 until a caller sets it, as handleLink does.
     */
    init {
        type = -1
    }

}
