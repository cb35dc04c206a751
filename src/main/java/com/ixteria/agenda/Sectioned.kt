package com.ixteria.agenda

/**
 * Positions are relative to a group, with the group header at position 0.
 * Use [getPosAbs] and [getGroupAndPosRel] to convert between absolute
 * adapter positions and group-relative positions.
 */
interface Sectioned {

    fun getNumberOfGroups(): Int

    fun getNumberOfRowsInGroup(group: Int, relative: Boolean = false): Int

    /**
     * Every group has its header at relative position 0.
     */
    fun isHeader(position: Int) = position == 0

    fun isFooter(group: Int, position: Int) = position == getNumberOfRowsInGroup(group) - 1

    /**
     * Get the group (Pair.first) and the position within that group (Pair.second)
     * of an absolute [position], or (-1, -1) if it lies beyond all groups.
     */
    fun getGroupAndPosRel(position: Int, relative: Boolean = false):  Pair<Int, Int> {
        val numGroups = getNumberOfGroups()
        var totalItemCount = 0
        for (sectionIndex in 0 until numGroups) {
            val numRows = getNumberOfRowsInGroup(sectionIndex, relative)
            totalItemCount += numRows
            // With groups of 3 and 4 rows, position 5 passes the first total of 3 and falls in
            // group 1 at 5 - 3 = 2.
            if (position < totalItemCount) {
                return sectionIndex to position - (totalItemCount - numRows)
            }
        }
        return (-1 to -1)
    }

    // Absolute position of the given position within the given group.
    fun getPosAbs(group: Int, position: Int, relative: Boolean = false): Int {
        var sumRowsOfAllPreviousSections = 0
        for (i in 0 until group) {
            val numberOfRowsInCurrentSection = getNumberOfRowsInGroup(i, relative)
            sumRowsOfAllPreviousSections += numberOfRowsInCurrentSection
        }
        // Inverse of getGroupAndPosRel: getPosAbs(1, 2) with groups of 3 and 4 rows gives 3 + 2 =
        // 5. Both calls must pass the same relative flag to agree.
        return sumRowsOfAllPreviousSections + position
    }
}
