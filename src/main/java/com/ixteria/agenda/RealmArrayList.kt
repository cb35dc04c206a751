/*
 * An ArrayList of Realm objects whose get returns null for null or no-longer-valid entries, so
 * deleted objects are never handed out.
 */
package com.ixteria.agenda

import io.realm.RealmObject

@Suppress("UNUSED")
class RealmArrayList<E : RealmObject> : ArrayList<E?>() {

    override fun get(index: Int): E? {
        val item = super.get(index)
        // isValid becomes false once the object is deleted or its Realm is closed.
        return if (item != null && item.isValid) item else null
    }

    /**
     * These overrides only delegate to ArrayList, so only get filters entries.
     */
    override val size: Int
        get() = super.size

    override fun indexOf(element: E?): Int {
        return super.indexOf(element)
    }

    override fun contains(element: E?): Boolean {
        return super.contains(element)
    }

    override fun remove(element: E?): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): E? {
        return super.removeAt(index)
    }

    override fun lastIndexOf(element: E?): Int {
        return super.lastIndexOf(element)
    }
}
