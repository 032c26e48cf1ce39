package app.cron

import android.util.Log

import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.parser.CronParser

import com.cronutils.model.CronType

import java.util.Calendar

object CronReader {
    val TAG = "CronReader"

    /**
     * These indexes are positions of the space-separated fields in the cron expression, and are
     * passed to matchesField.
     */
    @JvmField
    val MINUTE = 0
    @JvmField
    val HOUR = 1
    @JvmField
    val DAY_OF_MONTH = 2
    @JvmField
    val MONTH = 3
    @JvmField
    val DAY_OF_WEEK = 4

    /*
    * Only a cron expression that the UNIX parser accepts is kept, in the parser's own form (names
    * and a weekday 7 as numbers, single spaces), otherwise null
    */
    var cron: String? = null
        get() {
            if(field == null) {
                Log.e(TAG, "cron is empty") }
            return field
        }
        set(value) {
            // Every assignment is checked against the five-field UNIX cron format; a rejected
            // value leaves cron null, so every check then returns false.
            val cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX)
            val parser = CronParser(cronDefinition)
            try {
                field = parser.parse(value).asString()
            } catch (e: IllegalArgumentException) {
                Log.getStackTraceString(e)
                field = null
            }
        }

    private fun getFieldPart(part: Int): String {
        // Fields are picked by position after splitting on single spaces. A null cron yields an
        // empty string.
        return cron?.split(" ")?.get(part) ?: ""
    }

    private fun splitByComma(fieldValue: String): List<String> {
        return fieldValue.split(",")
    }

    private fun splitByDash(part: String): List<String> {
        return part.split("-")
    }

    private fun inRange(value: Int, from: String, to: String): Boolean {
        return value >= from.toInt() && value <= to.toInt()
    }

    /**
     * A part is one number or a from-to pair, both ends inclusive: 3 matches "3" and "1-5" but not
     * "4-6". A step "/n" keeps every n-th value from the start, where "*" starts at the field's
     * least value and a lone start runs to the field's end: 5 matches "1-9/2" and "3/2".
     */
    private fun matchesValues(value: Int, values: List<String>, least: Int): Boolean {
        if (values.last().contains("/")) {
            val from = values[0].substringBefore("/").replace("*", least.toString()).toInt()
            val to = if (values.size == 1) value else values[1].substringBefore("/").toInt()
            return value >= from && value <= to && (value - from) % values.last().substringAfter("/").toInt() == 0
        }
        return if (values.size == 1) {
            value == values[0].toInt()
        } else {
            inRange(value, values[0], values[1])
        }
    }

    /*
    * Checks if current time matches cron
    */
    fun matches(): Boolean {
        // The minute field is not checked, so a matching hour range covers every minute inside it.
        return isNowInHourRanges()
                && matchesField(DAY_OF_MONTH)
                && matchesField(MONTH)
                && matchesField(DAY_OF_WEEK)
    }

    /*
    * Checks if current time in ranges for hours-fields
    */
    fun isNowInHourRanges(): Boolean {
        if (cron == null) return false
        val now = Calendar.getInstance()
        val value = getFieldPart(HOUR)
        if (value != "*") {
            val fieldParts = splitByComma(value)
            for (part in fieldParts) {
                val hours = splitByDash(part)
                if (hours.size == 2 && !part.contains("/")) {
                    // For "9-17" the window runs from 09:00:00 to 17:59:59 today; after and before
                    // are strict, so the exact boundary instants do not match.
                    val fromTime = Calendar.getInstance()
                    fromTime.set(Calendar.HOUR_OF_DAY, hours[0].toInt())
                    fromTime.set(Calendar.MINUTE, 0)
                    fromTime.set(Calendar.SECOND, 0)

                    val toTime = Calendar.getInstance()
                    toTime.set(Calendar.HOUR_OF_DAY, hours[1].toInt())
                    toTime.set(Calendar.MINUTE, 59)
                    toTime.set(Calendar.SECOND, 59)

                    if (now.after(fromTime) && now.before(toTime)) return true
                } else {
                    if (matchesValues(now.get(Calendar.HOUR_OF_DAY), hours, 0)) return true
                }
            }
        } else {
            return true
        }
        return false
    }

    /*
    * Checks if current time matches specific field
    */
    fun matchesField(field: Int): Boolean {
        if (cron == null) return false
        var nowValue = -1
        if (field == MINUTE) {
            nowValue = Calendar.getInstance().get(Calendar.MINUTE)
        } else if (field == HOUR) {
            nowValue = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        } else if (field == DAY_OF_MONTH) {
            nowValue = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        } else if (field == MONTH) {
            // java.util.Calendar starts month with zero
            nowValue = Calendar.getInstance().get(Calendar.MONTH) + 1
        } else if (field == DAY_OF_WEEK) {
            // java.util.Calendar starts day_of_week with 1 (sunday)
            nowValue = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        }
        val value = getFieldPart(field)
        if (value != "*") {
            val fieldParts = splitByComma(value)
            for (part in fieldParts) {
                // Sunday is 0 or 7 in a weekday field, so "1-7" and "5-7" match it too.
                val matched = matchesValues(nowValue, splitByDash(part), if (field == DAY_OF_MONTH || field == MONTH) 1 else 0)
                        || (field == DAY_OF_WEEK && nowValue == 0 && matchesValues(7, splitByDash(part), 0))
                if (matched) return true
            }
        } else {
            return true
        }
        return false
    }
}
