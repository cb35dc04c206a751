package com.ixteria.agenda

import java.util.TreeMap

/**
 * Roman Numerals utilities.
 */
object RomanNumeral {
    private val mapUpperCase = TreeMap<Int, String>()
    private val mapLowerCase = TreeMap<Int, String>()

    init {
        // Subtractive pairs such as 900, 40 and 4 are keys of their own, so the greedy floor
        // lookup emits them whole.
        mapUpperCase[1000] = "M"
        mapUpperCase[900] = "CM"
        mapUpperCase[500] = "D"
        mapUpperCase[400] = "CD"
        mapUpperCase[100] = "C"
        mapUpperCase[90] = "XC"
        mapUpperCase[50] = "L"
        mapUpperCase[40] = "XL"
        mapUpperCase[10] = "X"
        mapUpperCase[9] = "IX"
        mapUpperCase[5] = "V"
        mapUpperCase[4] = "IV"
        mapUpperCase[1] = "I"

        mapLowerCase[1000] = "m"
        mapLowerCase[900] = "cm"
        mapLowerCase[500] = "d"
        mapLowerCase[400] = "cd"
        mapLowerCase[100] = "c"
        mapLowerCase[90] = "xc"
        mapLowerCase[50] = "l"
        mapLowerCase[40] = "xl"
        mapLowerCase[10] = "x"
        mapLowerCase[9] = "ix"
        mapLowerCase[5] = "v"
        mapLowerCase[4] = "iv"
        mapLowerCase[1] = "i"
    }

    /**
     * Convert an [Int] to [String] Roman numeral.
     * @param number The number to convert to Roman numeral.
     * @param lowerCase The Roman numeral's case.
     * @return The Roman numeral as [String].
     */
    fun convert(number: Int, lowerCase: Boolean): String {
        val map = if (lowerCase) mapLowerCase else mapUpperCase
        // Largest key not above number. For 14 it is 10, giving "X" + convert(4) = "XIV". number
        // must be at least 1; below that there is no floor key and the lookup fails.
        val floorKey = map.floorKey(number)
        return if (floorKey != null && number == floorKey) {
            map[number]!!
        } else {
            map[floorKey] + convert(number - floorKey, lowerCase)
        }
    }
}
