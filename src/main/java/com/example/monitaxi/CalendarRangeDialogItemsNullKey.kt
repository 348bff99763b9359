/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.monitaxi

object CalendarRangeDialogItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
