/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.example.monitaxi

class CalendarRangeDialogItemsKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(it: Int) = key(items[it])
}
