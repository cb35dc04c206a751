/*
 * Converts between Joda DateTime, java.util.Date, fractional hour counts (9.5 meaning 9:30) and
 * display strings, and parses times and dates typed into a TextView. Fractional hours are the
 * shared currency: hoursDouble, toHoursDouble and hoursDiff produce them, while plusHours,
 * dateTime and the formatters split them back into whole hours plus minutePart. Times built from
 * hours alone are pinned to the current day, and parseDate returns midnight of the chosen day.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.widget.TextView
import org.joda.time.DateTime
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Minutes become a fraction of an hour and seconds are dropped, so 14:45:30 gives 14.75.
 */
fun DateTime.hoursDouble() : Double {
        return hourOfDay + (minuteOfHour.toDouble()/60)
    }
val Date.dateTime : DateTime
    get() = DateTime(this)
val DateTime.date : Date
   get() = this.toDate()

val DateTime.toTime : String
    get() {
        return toTimeStr(hourOfDay,minuteOfHour)
    }

/**
 * Builds a compact 12-hour label with a dot and a one-letter suffix: (9, 5) gives "9.05a" and (15,
 * 30) gives "3.30p".
 */
fun toTimeStr(hour: Int, minute: Int) : String {
    val is_am = (hour < 12)
    val hour_mod = hour - (if (is_am) 0 else 12)
    return  "$hour_mod."+
            (if (minute < 10)  "0" else "")+"$minute"+
            if(is_am) "a" else "p"
}
fun now(): DateTime {
    return DateTime.now()!!
}

fun today(): DateTime {
    return now().withTimeAtStartOfDay()!!
}

/**
 * Whole hours and the rounded minute fraction are added separately, so 1.5 adds one hour and then
 * 30 minutes.
 */
fun DateTime.plusHours(d: Double): DateTime {
    return this.plusHours(d.toInt()).plusMinutes(minutePart(d))
}
fun DateTime.minusHours(d: Double): DateTime {
    return this.minusHours(d.toInt()).minusMinutes(minutePart(d))
}

/**
 * Minutes fold into the hour count, so (9, 90) becomes 10.5 and yields 10:30 today.
 */
fun dateTime(hour: Int, minute: Int): DateTime {
    return dateTime(hour + minute / 60.0)
}
/**
 * The result has zero seconds and milliseconds.
 */
fun dateTime(d: Double): DateTime {
    val day = DateTime.now()
    return DateTime(day.year, day.monthOfYear, day.dayOfMonth, d.toInt(), minutePart(d))
}

/**
 * The millisecond gap is taken as an absolute value, so argument order does not matter; times 90
 * minutes apart give 1.5.
 */
fun DateTime.hoursDiff(dt: DateTime): Double {
    return toHoursDouble ( abs (this.millis - dt.millis ))
}

/**
 * The fractional part is turned into minutes, rounded to the nearest, so 2.25 gives 15.
 */
fun minutePart(d: Double): Int {
    return ((d - d.toInt()) * 60).roundToInt()
}
@JvmName("minutePartOf")
fun Double.minutePart(): Int = minutePart(this)

fun milliTime() = System.currentTimeMillis()
fun nanoTime() = System.nanoTime()


/**
 * Minutes are truncated, not rounded. In 24-hour form 9.75 gives "9h : 45m" and a whole hour gives
 * "9h"; with is_12, 13.5 gives "01:30PM".
 */
fun toHoursMinute(d: Double, is_12: Boolean = false): String {
    var hour  = d.toInt()
    var minute = ((d-hour)*60).toInt()
    var ampm  = ""

    // code for 12 hrs
    if(is_12) {
        val is_am = (hour<12)
        hour -= (if (is_am) 0 else 12)
        if(hour == 0 && !is_am) hour = 12
        ampm = if(is_am) "AM" else "PM"
        return "" + String.format("%02d",hour) +":"+ String.format("%02d",minute) + ampm
    }

    return  "" +
            hour + "h" +
            (if(minute > 0) " : $minute" + "m"   else   "")
}
@JvmName("toHoursMinuteOf")
fun Double.toHoursMinute(is_12: Boolean = false): String = toHoursMinute(this, is_12)

// for hh:mm AM/PM
fun toTime12(d: Double) : String {
    // The hour is taken modulo 12 and minutes are truncated, so 13.25 gives "01:15 PM".
    val hour = d.toInt()%12
    val minute = ((d-d.toInt())*60).toInt()
    val ampm = if(d < 12) "AM" else "PM"

    return String.format("%02d:%02d %s", hour,minute,ampm)
}

fun toDate(l: Long)  =  DateTime(l)

fun toHoursDouble(hour: Int, minute: Int) : Double {
    return hour+(minute/60.0)
}

fun toHoursDouble(millis: Long) : Double {
    return millis.toDouble() / 1000 / 3600
}

/**
 * Accepts "h<sep>mm" followed by a, p, am or pm, or just "h" with that suffix, case-insensitively,
 * and returns that time on today's date, or null if neither form parses.
 */
@SuppressLint("DefaultLocale")
fun TextView.parseTime(jugaad :Boolean = false) : DateTime? {
    val str = trimmed()
    var Day = DateTime.now()
    // Separators are tried in turn, and any failed check moves on to the next one; with ":",
    // "3:45pm" splits into "3" and "45pm" and yields 15:45.
    for(sep in separators) {
        if (str.contains(sep, ignoreCase = true)) {
            val split = str.split(sep, ignoreCase = true)
            // A separator that occurs more than once ends the loop, and parsing falls through to
            // the separator-free form.
            if(split.size != 2)  break
            var hour   = split[0].toIntOrNull()?:continue
            if(hour < 0 || hour > 12) continue
            else if(hour == 12) hour = 0 // 12 o'clock maps to hour 0 before the pm offset
            // An empty minute part makes lastOrNull null, so the next separator is tried.
            var ampm   = (split[1].lastOrNull() ?: continue)
            val is_am = if(ampm.equals('m',ignoreCase = true)) split[1].getOrNull(split[1].length-2)?.equals('a',ignoreCase = true) ?: continue // for 'am' or 'pm'
                        else if(ampm.equals('a',ignoreCase = true)) true // single character
                        else if(ampm.equals('p',ignoreCase = true)) false
                        else continue
            val minStr : String = split[1].substring(0,split[1].length - (if(ampm.equals('m', ignoreCase = true)) 2 else 1) )
            val minute: Int = minStr.toIntOrNull()?: continue
            if(minute < 0 || minute > 59) continue

            return DateTime(Day.year, Day.monthOfYear, Day.dayOfMonth, hour + if(is_am)  0 else 12,minute)
        }
    }

    // This guards str[str.length - 2] below; "7p" yields 19:00, while "am" alone fails on its
    // empty hour.
    if(str.length < 2) return  null

    var ampm  =  (str.last())
    val is_am = if(ampm.equals('m',ignoreCase = true)) str[str.length-2].equals('a',ignoreCase = true) // for 'am' or 'pm'
                else if(ampm.equals('a',ignoreCase = true)) true // single character
                else if(ampm.equals('p',ignoreCase = true)) false
                else return null
    val hrStr = str.substring(0,str.length - (if(ampm.equals('m', ignoreCase = true)) 2 else 1) )
    var hour   =  hrStr.toIntOrNull()?:return null
    if(hour < 0 || hour > 12) return null
    else if(hour == 12) hour = 0 // 12 o'clock maps to hour 0 before the pm offset

    return DateTime(Day.year, Day.monthOfYear, Day.dayOfMonth, hour + if(is_am)  0 else 12,0)

}



/**
 * Reads either month<sep>day with an optional year, or a weekday name or abbreviation, and returns
 * midnight of that date, or null.
 */
fun TextView.parseDate() : DateTime? {
    val str = trimmed();
    if(str.isBlank()) return null
    val Today = DateTime.now().withTimeAtStartOfDay()
    for(sep in separators) {
        if (str.contains(sep, ignoreCase = true) ) {
            val split = str.split(sep, ignoreCase = true)
            // A part count outside 2..3 tries the next separator instead of giving up.
            if (split.size !in 2..3) continue

            val a = split[0].toIntOrNull()
            val b = split[1].toIntOrNull()
            // Without a year, the current two-digit year is used, and the +2000 below turns it
            // back into the full year.
            val c = if (split.size == 3) split[2].toIntOrNull() else Today.yearOfCentury
            if (a == null || b == null || c == null || a !in 1..12 || b !in 1..31) continue

            return try {
                    // A two-digit year is in this century, so "3/15/24" becomes 15 March 2024; a
                    // day that is invalid for its month makes DateTime throw, which returns null.
                    DateTime(if (c < 100) c + 2000 else c, a, b, 0, 0)
                }
            catch (e : Exception) {
                processCaughtError(e)
                null
            }
        }
    }
    // Index i plus one matches Joda's dayOfWeek numbering, Monday 1 through Sunday 7; matching is
    // exact, so "t" means Tuesday and "th" Thursday.
    val Day = listOf(listOf("mon","m"),listOf("tue","t"),listOf("wed","w"),listOf("thu","th"),listOf("fri","f"),listOf("sat","s"),listOf("sun","su"))
    for((i,value) in Day.withIndex()) {
        for (day in value) {
            if(str.equals(day,ignoreCase = true)) {
                val todayIndex = Today.dayOfWeek
                val ind = i+1
                val diff = ind - todayIndex
                return try {
                            // The result is always ahead of today: on a Friday (5), "mon" (1)
                            // gives -4 + 7 = 3 days, and naming today's own weekday gives 7 days.
                            Today.plusDays(diff + (if(todayIndex < ind) 0 else 7) )
                            }
                catch (e : Exception) {
                    processCaughtError(e)
                    null
                }
            }
        }
    }
    return null
}
