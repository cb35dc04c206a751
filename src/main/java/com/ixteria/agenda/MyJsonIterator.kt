/*
 * Walks the values, not the keys, of a JSONObject, turning JSON null into Kotlin null. The key
 * iterator is created once per instance, so all iterators share its position and the object can be
 * walked only once.
 */
package com.ixteria.agenda

import org.json.JSONObject

class MyJsonIterator(val json: JSONObject) : Iterable<Any?> {
    val keys: Iterator<String> = json.keys()!!

    override fun iterator(): MutableIterator<Any?> {
        return object : MutableIterator<Any?> {
            override fun hasNext(): Boolean {
                return keys.hasNext()
            }

            override fun next(): Any? {
                val key: String = keys.next()
                return if (json.isNull(key)) null else json.get(key)
            }

            override fun remove() {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
