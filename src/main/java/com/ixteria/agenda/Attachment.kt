/*
 * Realm record for an attachment: content URI, file path, id.
 */
package com.ixteria.agenda

import io.realm.RealmObject

open class Attachment(var contentUri: String = "") : RealmObject(), MyRealmObject {

    override var id: Long = -1
    var filePath: String = ""
}
