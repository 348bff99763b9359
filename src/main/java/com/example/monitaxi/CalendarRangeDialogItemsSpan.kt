/*
 * Turns a per-item span lambda into the grid's span callback, which takes a scope and an index. It
 * looks up items[index] and passes the scope through unchanged.
 */
package com.example.monitaxi

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CalendarRangeDialogItemsSpan<T>(
    private val span: LazyGridItemSpanScope.(item: T) -> GridItemSpan,
    private val items: List<T>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
