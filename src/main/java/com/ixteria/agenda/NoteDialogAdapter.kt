package com.ixteria.agenda

/**
 * Distinct view types let the adapter tell text rows from attachment rows.
 */
private const val TYPE_CONTENT = 0
private const val TYPE_ATTACHMENT = 1
