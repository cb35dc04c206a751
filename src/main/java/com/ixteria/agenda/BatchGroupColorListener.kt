/*
 * Color callback that sets the chosen color, which may be null, on each listed group whose color
 * differs, then exits selection mode.
 */
package com.ixteria.agenda

import io.realm.kotlin.where

import java.util.ArrayList

internal class BatchGroupColorListener(
  private val helper: NoteAdapter.Helper,
  private val ids: List<Number>,
) : (Int?) -> Unit {
  override fun invoke(color: Int?) {
    executeRealmAsync { r ->
      ids.map { r.where<Group>().equalTo("id", it.toLong()).findFirst()!! }
        .filterNot { it.color == color }
        .forEach { it.color = color }
    }

    helper.exitSelectMode()
  }
}
