/*
 * Predicate that is true for items whose indent equals that of c.
 */
package com.ixteria.agenda

private class SameIndentPredicate(private val c: Content) : (Content) -> Boolean {
    override fun invoke(it: Content) = it.indent == c.indent
}
