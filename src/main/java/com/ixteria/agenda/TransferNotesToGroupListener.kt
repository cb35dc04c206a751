package com.ixteria.agenda

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

internal class TransferNotesToGroupListener(
  private val selectedPos : Ref.IntRef,
) : DialogInterface.OnClickListener {
  override fun onClick(di : DialogInterface, which : Int) {
    // Only records the tapped index in the shared ref; nothing is moved here.
    selectedPos.element = which
  }
}
