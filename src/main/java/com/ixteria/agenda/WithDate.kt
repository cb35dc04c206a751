/*
 * Callback through which an implementer receives a Joda DateTime in onCheckDate.
 */
package com.ixteria.agenda

import org.joda.time.DateTime

interface WithDate {
	fun onCheckDate(dateTime: DateTime)
}
