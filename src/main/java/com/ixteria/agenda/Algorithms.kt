/*
 * Recursive binary search over an ascending list. It returns an index of x or -1, and with
 * duplicates it returns whichever match it reaches first.
 */
package com.ixteria.agenda

fun <T : Comparable<T>> binarySearch(sortedList: ArrayList<T>, x: T, low: Int = 0, high: Int = sortedList.lastIndex) : Int {
    if (high >= low) {
        val mid: Int = (low + high) / 2
        return when {
            x < sortedList[mid] -> binarySearch(sortedList, x, low, mid-1)
            x > sortedList[mid] -> binarySearch(sortedList, x, mid+1, high)
            else -> mid
        }
    }
    return -1
}

fun testAlgorithm() {

}
