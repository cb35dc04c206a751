/*
 * Pairs the text shown for a match with its underlying object.
 */
package com.ixteria.agenda

data class SearchResult(var text: CharSequence, var data: Any)
