/*
 * Bare bottom sheet dialog fragment with no content of its own; inst() returns a new instance.
 */
package com.ixteria.agenda

import android.support.design.widget.BottomSheetDialogFragment

class TestDialogFragment : BottomSheetDialogFragment() {

    companion object {

        fun inst() = TestDialogFragment()
    }
}
