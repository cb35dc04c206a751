/*
 * Splits totalCount items into pages of maxCountForEachPage and converts absolute positions to
 * page-relative pairs and back.
 */
package com.ixteria.agenda

import kotlin.math.ceil
import kotlin.math.min

interface Paged {
    // per page
    val maxCountForEachPage: Int
    val totalCount: Int

    /**
     * The last page may be short: 25 items at 10 per page give 5 on page 2.
     */
    fun getCountForPage(page: Int): Int =
        min(
            maxCountForEachPage,
            totalCount - page * maxCountForEachPage
        )
    val lastPage: Int
        get() {
            val ret = totalCount.toFloat() / maxCountForEachPage
            // 25 with 10 per page gives page 2; 20 gives 1 and 5 gives 0.
            return ceil(ret).toInt() - 1
        }

    fun getPageAndPosRel(pos: Int): Pair<Int, Int> {
        // Position 23 at 10 per page gives page 2, offset 3.
        return (pos / maxCountForEachPage) to (pos % maxCountForEachPage)
    }

    fun getPosAbs(page: Int, posRel: Int) = posRel + page * maxCountForEachPage
}
