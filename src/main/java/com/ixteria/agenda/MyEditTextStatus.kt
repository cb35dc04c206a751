package com.ixteria.agenda

/**
 * What last set the caret of a MyEditText: POSITION_SELECTED when code placed it.
 */
enum class MyEditTextStatus {
	POSITION_SELECTED
}
