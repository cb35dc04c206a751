/*
 * Declares a source of lists whose items can be deleted.
 */
package com.ixteria.agenda

import java.util.AbstractList

interface HasDeletableLists {
    fun getDeletableLists(): Array<AbstractList<*>?>
}
