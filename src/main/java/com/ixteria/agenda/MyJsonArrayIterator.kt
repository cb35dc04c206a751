/*
 * Lets a JSONArray be walked with for loops; each iterator() call starts a new cursor, and remove
 * is refused.
 */
package com.ixteria.agenda

import org.json.JSONArray

class MyJsonArrayIterator(val jsonArray: JSONArray) : Iterable<Any> {
    override fun iterator(): MutableIterator<Any> {
        return object : MutableIterator<Any> {
            // Index of the element returned last
            var index = -1
            override fun hasNext(): Boolean {
                // With index at -1, an empty array (length 0) gives -1 < -1, so no elements;
                // calling next past the end makes jsonArray throw.
                return index < jsonArray.length() - 1
            }

            override fun next(): Any {
                index++
                return jsonArray[index]
            }

            override fun remove() {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
