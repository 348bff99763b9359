/*
 * Turns a per-item content-type function into a lookup by index through items[it].
 */
package com.example.monitaxi

class CalendarRangeDialogItemsContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(it: Int) = contentType(items[it])
}
