/*
 * Top-level helpers used across the app for text formatting and pluralizing, list and JSON access,
 * Rx thread switching, HTTP requests, colour and alpha arithmetic, file naming and evaluating
 * arithmetic strings. The functions share no state; each works only on its arguments, apart from
 * the expression evaluator, which keeps a read position for the length of one call. Several pairs
 * expose the same logic twice, once as an extension and once as a plain function renamed with
 * @JvmName for Java callers, with one delegating to the other.
 */
package com.ixteria.agenda

import android.net.Uri
import android.text.format.Formatter

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Arrays
import java.util.Collections
import java.util.Currency
import java.util.Locale
import java.util.Random
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

fun pluralize(amount: Int, singular: String): String {
    return pluralize(amount.toDouble(), singular)
}

/**
 * Adds "s" unless the amount is exactly 1.0, so 0 gives "0 items" and 1.5 gives "1.5 items";
 * stringNoComma drops trailing zeros, so 2.0 prints as "2".
 */
fun pluralize(amount: Double, singular: String) = "${amount.stringNoComma()} ${if(amount != 1.0) singular + "s" else singular}"

/**
 * The extension and the plain overload both compile to a static method taking the same argument
 * types, so the JVM name is changed to avoid the clash.
 */
@JvmName("pluralizeOf")
fun Int.pluralize(singular: String): String = pluralize(this, singular)

@JvmName("pluralizeOf")
fun Double.pluralize(singular: String): String = pluralize(this, singular)

/**
 * Returns the position of the n-th match of c, counting from 1; for example, "a,b,c" with ',' and
 * n = 2 gives 3, and fewer than n matches gives -1.
 */
fun String.indexOfNthOccurrence(c: Char, n: Int): Int {
    var count = 0
    var index = -1
    for (ch in this) {
        index++
        if (ch == c) count++
        if (n == count) return index
    }
    return -1
}

/**
 * Searches only positions 0..existingIndex and returns the match closest to existingIndex, or
 * null.
 */
fun <T> List<T>.lastOrNull(existingIndex: Int, predicate: (T) -> Boolean) = take(existingIndex + 1).lastOrNull(predicate)

@JvmName("lastOrNullOf")
fun <T> lastOrNull(list: List<T>, existingIndex: Int, predicate: (T) -> Boolean) = list.lastOrNull(existingIndex, predicate)

fun JSONArray.iterator() = MyJsonArrayIterator(this)

fun JSONObject.iterator() = MyJsonIterator(this)

/**
 * Exchanges the two positions; the elements between them stay where they are.
 */
fun <T> ArrayList<T>.move(from: Int, to: Int) = Collections.swap(this, from, to)

@JvmName("moveOf")
fun <T> move(list: ArrayList<T>, from: Int, to: Int) = list.move(from, to)

fun ArrayList<*>.removeStartingFrom(index: Int) {
    // Removing from the end backwards keeps the remaining indices stable; an index past lastIndex
    // removes nothing.
    for (i in lastIndex downTo index) removeAt(i)
}

fun MutableList<*>.removeStartingFrom(index: Int) {
    for (i in lastIndex downTo index) removeAt(i)
}

/**
 * For a non-negative indent, indent % 2 is 0 or 1, so plain bullets alternate • and ◦ by depth,
 * and with a number that same value picks the numeral style.
 */
fun getBulletForIndent(indent: Int, number: Int? = null) = number?.let { getNumeralForNumber(indent % 2, it) } ?: when (indent % 2){
    0 -> "•"
    1 -> "◦"
    2 -> "-"
    3 -> "→"
    4 -> "▪"
    else -> throw IllegalStateException("")
}

/**
 * Converts to bijective base-26 letters: 0 gives "a", 25 gives "z", 26 recurses on 0 to give "aa",
 * and 27 gives "ab".
 */
fun toAlphabetZeroBased(number: Int, lowerCase: Boolean) : String{
    if(number < 0){
        throw IllegalStateException("")
    }
    // 97 and 65 are the character codes of 'a' and 'A'.
    val lowerCaseOffset = if (lowerCase) 97 else 65
    val multiple = number / 26
    val offset = lowerCaseOffset + (number % 26)
    val char = offset.toChar()
    return if (multiple == 0) "$char" else toAlphabetZeroBased(multiple - 1, lowerCase) + char
}

fun getNumeralForNumber(optionId: Int, index: Int) = when(optionId){
    NUMBER_NUMERAL -> "$index"
    LOWER_CASE_ALPHABET_NUMERAL -> toAlphabetZeroBased(index - 1, true)
    UPPER_CASE_ALPHABET_NUMERAL -> toAlphabetZeroBased(index - 1, false) // 0 based, so doing -1
    LOWER_CASE_ROMAN_NUMERAL -> RomanNumeral.convert(index, true)
    UPPER_CASE_ROMAN_NUMERAL -> RomanNumeral.convert(index, false)
    else -> throw IllegalStateException("")
}

/**
 * Fire-and-forget: the Disposable is discarded, so the work cannot be cancelled and its completion
 * is not reported.
 */
fun runOnIo(runnable: () -> Unit) {
    io.reactivex.Observable.fromCallable { runnable() }.subscribeOn(Schedulers.io()).subscribe()
}

/**
 * Upstream work runs on the io scheduler and emissions arrive on the Android main thread.
 */
fun <T> io.reactivex.Observable<T>.ioAndMain(): io.reactivex.Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

fun <T> io.reactivex.Observable<T>.ioThenSubscribe(): Disposable = subscribeOn(Schedulers.io()).subscribe()!!

/**
 * Stops as soon as minCount matches are seen; for example, [1,2,3] with an odd-number test and
 * minCount 2 returns true at 3, and an empty list is always false.
 */
fun <T> List<T>.any(minCount: Int, predicate: (T) -> Boolean): Boolean {
    var count = 0
    for (element in this) {
        if (predicate(element)) {
            count++
        }
        if (count >= minCount) return true
    }
    return false
}

// Timestamp-based file name; the seconds are bumped until the name is free
fun newRandomFile(parentDir: String, extension: String): File {
    var index = 0
    while(true) {
        // Characters other than letters, digits, dot and hyphen become underscores so the
        // timestamp is usable as a file name.
        val fileName = now().plusSeconds(index).toString().replace("[^a-zA-Z0-9.-]".toRegex(), "_") + ".$extension"
        val file = File(parentDir, fileName)
        if (!file.exists()) {
            // Only the parent directories are created; the returned file itself does not exist
            // yet.
            file.parentFile.mkdirs()
            return file
        }
        ++index
    }
}

/**
 * Rounds rather than truncates: 0.5 gives 128.
 */
fun alphaToInt(alpha: Float) = (alpha * 255).roundToInt()
@JvmName("alphaToIntOf")
fun Float.alphaToInt(): Int = alphaToInt(this)
fun alphaToFloat(alpha: Int) = alpha.toFloat() / Math.abs(255)

fun JSONObject.getJson(name: String) = takeIf{ has(name) }?.getJSONObject(name)
fun JSONObject.getArray(name: String) = takeIf{ has(name) }?.getJSONArray(name)

/**
 * The order matters: indentation after line breaks is removed first, so "a\n\n\n  b" becomes
 * "a\n\nb" before spaces are collapsed and the ends trimmed.
 */
fun String.cleanUpWhiteSpaces() = removeTabsAndSpacesAfterNewLines().limitAdjacentNewLinesToTwo().replaceAdjacentTabsAndSpacesToSingleSpace().trim()

fun String.removeTabsAndSpacesAfterNewLines() = replace("([\\n\\r])([\\t ])+".toRegex(), "$1")

/**
 * Counts CR and LF characters separately, so "\r\n\r\n\r\n" keeps only its first two characters,
 * "\r\n".
 */
fun String.limitAdjacentNewLinesToTwo() = replace("([\\n\\r]{2})[\\n\\r]+".toRegex(),"$1")

/**
 * A single tab is left alone; only runs of two or more tabs or spaces collapse.
 */
fun String.replaceAdjacentTabsAndSpacesToSingleSpace() = replace("[\\t ]{2,}".toRegex(), " ")

/**
 * Caps startAt at maximum.
 */
fun butMax(startAt: Float, maximum: Float) = Math.min(maximum, startAt)

fun getMatcher(findRgx: String, findIn: CharSequence): Matcher = Pattern.compile(findRgx, Pattern.CASE_INSENSITIVE).run { matcher(findIn) }

fun arrayListOfUnits(size: Int): ArrayList<Unit> {
    val list = arrayListOf<Unit>()
    repeat(size){
        list += Unit
    }
    return list
}

fun <E> MutableCollection<E>.addAll(vararg elements: E) = Collections.addAll(this, *elements)

/**
 * Removes the first element equal to the one at index, which may be an earlier duplicate.
 */
fun <T> List<T>.minusAt(index: Int) = minus(get(index))

fun <T> List<T>.toArrayList() = ArrayList<T>(this)

/**
 * Sends a HEAD request, so only headers are read; a missing Content-Length yields -1, and an I/O
 * failure is reported and yields null.
 */
fun getUrlFilesize(urlStr: String): Int? = try {
    val connection = FirebasePerfUrlConnection.instrument(URL(urlStr).openConnection()) as HttpURLConnection
    connection.requestMethod = "HEAD"
    val contentLength = connection.contentLength
    connection.disconnect()
    contentLength
} catch (e: IOException) {
    processCaughtError(e)
    null
}

/**
 * Runs synchronously on the calling thread; only a timeout is turned into null, and other I/O
 * exceptions propagate.
 */
fun OkHttpClient.execute(url: String): String? = try {
    FirebasePerfOkHttpClient.execute(newCall(Request.Builder().url(url).build())).body()!!.string()!!
} catch (e: SocketTimeoutException) {
    processCaughtError(e)
    null
}

fun <T> io.reactivex.Observable<T>.onMain(): io.reactivex.Observable<T> = observeOn(AndroidSchedulers.mainThread())!!

/**
 * True only for an in-bounds index holding a non-null element.
 */
fun ArrayList<Any?>.has(index: Int) = index in 0..lastIndex && get(index) != null

fun Disposable.addTo(disposables: ArrayList<Disposable?>) = disposables.add(this)

/**
 * 1234.5 formats as "1,234.5", with at most two decimals and locale grouping.
 */
fun Double.string(): String = DecimalFormat("#,##0.##").format(this)

fun Double.stringNoComma(): String = DecimalFormat("0.##").format(this)

fun Double.currency() = Currency.getInstance(Locale.getDefault()).symbol + DecimalFormat("#,##0.##").format(this)

@Suppress("unused")
private inline fun <reified T> Any?.castOrNull(): T? = this as? T

fun String.toUri(): Uri = Uri.parse(this)!!

fun String.double_(): Double = double()

/**
 * Parentheses mark a negative amount and commas are dropped, so "(1,234.50)" gives -1234.5;
 * unparsable text gives 0.
 */
fun String.double() = (if(contains("(", true) && contains(")", true)) -1 else 1) * (replace("(","", true).replace(")","", true).trim().replace(",","", true).toDoubleOrNull() ?: 0.0)

/**
 * A recursive-descent parser; any exception, including a syntax error, makes the result 0.0.
 */
fun evaluate(str: String) = try { object : Any() {
    internal var pos: Int = -1
    internal var ch: Char = '\u0000'

    internal fun nextChar() {
        // Past the end, ch becomes 0xFFFF, which matches no operator, digit or letter.
        ch = if(++pos < str.length) str[pos] else 0xFFFF.toChar()
    }

    internal fun eat(charToEat: Char): Boolean {
        // Spaces are skipped only here, before each token is checked.
        while(ch == ' ') nextChar()
        return takeIf { ch == charToEat }?.also{ nextChar() } != null
    }

    /**
     * Input left after a complete expression, as in "2 3", throws, so the result is 0.0.
     */
    internal fun parse() = nextChar().let { parseExpression().also { if(pos < str.length) throw RuntimeException("Unexpected: $ch") } }

    // Grammar:
    // expression = term | expression `+` term | expression `-` term
    // term = factor | term `*` factor | term `/` factor
    // factor = `+` factor | `-` factor | `(` expression `)` | number | functionName factor | factor `^` factor
    internal fun parseExpression(): Double {
        // Lower precedence is parsed here: "2+3*4" reads 2, then parseTerm returns 12, giving 14.
        var x = parseTerm()
        while (true) when {
            eat('+') -> x += parseTerm() // addition
            eat('-') -> x -= parseTerm() // subtraction
            else -> return x
        }
    }

    internal fun parseTerm(): Double {
        var x = parseFactor()
        while (true) when {
            eat('*') -> x *= parseFactor() // multiplication
            eat('/') -> x /= parseFactor() // division
            else -> return x
        }
    }

    internal fun parseFactor(): Double {
        if (eat('+')) return parseFactor() // unary plus
        if (eat('-')) return -parseFactor() // unary minus
        var x: Double
        val startPos = pos
        when {
            eat('(') -> { // parentheses
                x = parseExpression()
                eat(')')
            }
            ch in '0'..'9' || ch == '.' -> { // numbers
                while (ch in '0'..'9' || ch == '.') nextChar()
                x = str.substring(startPos, pos).toDouble()
            }
            // Function arguments are read as degrees, so "sin(90)" gives 1.0 and "sqrt 16" gives
            // 4.0.
            ch in 'a'..'z' -> { // functions
                while (ch in 'a'..'z') nextChar()
                val func = str.substring(startPos, pos)
                x = parseFactor()
                x = when (func) {
                    "sqrt" -> Math.sqrt(x)
                    "sin" -> Math.sin(Math.toRadians(x))
                    "cos" -> Math.cos(Math.toRadians(x))
                    "tan" -> Math.tan(Math.toRadians(x))
                    else -> throw RuntimeException("Unknown function: $func")
                }
            }
            else -> throw RuntimeException("Unexpected: $ch")
        }
        // Recursing into parseFactor makes ^ right-associative, so 2^3^2 is 512; unary minus wraps
        // it, so "-2^2" is -4.
        return if (eat('^')) Math.pow(x, parseFactor()) else x// exponentiation
    }
}.parse() } catch (e: Exception) { 0.0 }

/**
 * Clamps into [minimum, maximum]: (5, 0, 3) gives 3 and (-1, 0, 3) gives 0.
 */
fun between(startAt: Float, minimum: Float, maximum: Float) = Math.min(maximum, Math.max(startAt, minimum))

inline fun <T> T.init(action: T.() -> Unit): T { action(); return this }

inline fun <T> T?.ifNotNull(action: (T) -> Unit) { if (this != null) action(this) }

inline fun <T> T?.ifNull(default: () -> T): T = this ?: default()

/**
 * Keeps the RGB bits and replaces the alpha byte: 0xFF112233 with 0.5 gives 0x7F112233, because
 * 127.5 is truncated.
 */
fun Int.colorAlpha(alpha: Float) = (this and 0xffffff) or ((255 * alpha).toInt() shl 24)

fun fromBytes(size: Long): String = Formatter.formatShortFileSize(app, size)

fun CharSequence?.trimTrail(): CharSequence {
    if (this != null) {
        var index = length - 1
        while (index >= 0) {
            val v = get(index)
            // isSpaceChar also catches the non-breaking space, which isWhitespace does not.
            if(!Character.isWhitespace(v) && !Character.isSpaceChar(v)) break
            index--
        }
        return subSequence(0, index + 1)
    }
    return ""
}

@JvmOverloads
fun formatNumber(nbr: Number, locale: Locale = Locale.getDefault()): String {
    val nf = NumberFormat.getInstance(locale)
    return nf.format(nbr)
}

/**
 * The alpha text is inserted verbatim before six RGB digits: 0x123456 gives "#FF123456".
 */
fun Int.toColorHex(alpha: String = "FF") = String.format("#%s%06X", alpha, this and 0xffffff)

/**
 * Copying into an ArrayList makes the result resizable, unlike the fixed-size Arrays.asList view.
 */
fun <Element> toList(vararg elements: Element): ArrayList<Element> = ArrayList(Arrays.asList(*elements))

/**
 * The remainder keeps the Long's sign, so results lie strictly between -Int.MAX_VALUE and
 * Int.MAX_VALUE.
 */
fun Long.getModMaxInt() = (this % Int.MAX_VALUE).toInt()

/**
 * Both ends are inclusive: 1 to 6 gives nextInt(6) + 1; the same seed repeats the value, and max
 * below min throws.
 */
fun random(min: Int, max: Int, customSeed: Long? = null) = customSeed?.run{ Random(this).nextInt((max - min) + 1) + min } ?: Random().nextInt((max - min) + 1) + min

fun String.contains(anyOfThese: Array<String>, ignoreCase: Boolean = true) = anyOfThese.any{ contains(it, ignoreCase) }

/**
 * Appends every key=value pair of the "continue" object to baseQuery, in the order keys() yields
 * them, and returns an empty string when that object is absent.
 */
fun getWikiContinueQuery(baseQuery: String, json: JSONObject): String {
    if (!json.has("continue")) return ""
    val continueJson = json.getJSONObject("continue")
    var query = baseQuery
    for (key in continueJson.keys()) {
        query = query + "&" + key + "=" + continueJson.get(key)
    }
    return query
}

// Linear interpolation of y at x on the line through (x1, y1) and (x2, y2)
fun calculateYForXLinear(x: Float, x1: Float, y1: Float, x2: Float, y2: Float) = y1 + (x - x1) * ((y2 - y1) / (x2 - x1))

@Suppress("UNCHECKED_CAST")
fun <T> Any.cast(): T = this as T

/**
 * Both values are evaluated before the call, whichever one is returned.
 */
fun <T> iff(condition: Boolean, ifTrue: T, ifFalse: T) = if (condition) ifTrue else ifFalse
