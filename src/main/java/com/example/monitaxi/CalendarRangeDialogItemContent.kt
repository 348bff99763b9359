/*
 * Draws one cell of a month grid for choosing a date range, picked by its lazy-grid index. A
 * numbered cell builds a Calendar for its day in the shown month and checks it against the shared
 * start and end states to choose the circle colour. It also adds a small dot when the day is in
 * dataDates. A tap passes that Calendar to calendarRangeDialogClick, which rewrites start and end;
 * because these are MutableState, cells that read them redraw. Null items become empty square
 * boxes that keep the columns aligned.
 */
package com.example.monitaxi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/**
 * All cells share these states, so a tap in one cell changes the highlighting of every other cell.
 */
class CalendarRangeDialogItemContent(
    private val items: List<Int?>,
    private val dataDates: Set<Int>,
    private val currentMonth: MutableState<Calendar>,
    private val start: MutableState<Calendar?>,
    private val end: MutableState<Calendar?>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must lie inside items, or this lookup throws.
        val day = items[index]
        if (day != null) {
            // Cloning keeps the shared month Calendar unchanged. The click lambda captures cal and
            // may store it as start or end, so it needs its own object.
            val cal = currentMonth.value.clone() as Calendar
            // Null entries are leading blanks before day 1.
            cal.set(Calendar.DAY_OF_MONTH, day)
            // days with data are keyed as year * 1000 + day of year
            val hasData = dataDates.contains(cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR))
            // When start is unset, ?.let gives null, and == true turns that null into false.
            val isStart = start.value?.let { isSameDay(cal, it) } == true
            val isEnd = end.value?.let { isSameDay(cal, it) } == true
            // The test is strict, so the endpoints are left out here and get their colour from
            // isStart and isEnd instead.
            val isInRange = start.value != null && end.value != null &&
                    cal.after(start.value) && cal.before(end.value)
            val clickModifier = Modifier
                .aspectRatio(1f)
                .padding(2.dp)
                .background(
                    when {
                        // Endpoints are checked first, so an endpoint that also falls in the range
                        // still gets primary rather than primaryContainer.
                        isStart || isEnd -> MaterialTheme.colorScheme.primary
                        isInRange -> MaterialTheme.colorScheme.primaryContainer
                        else -> Color.Transparent
                    },
                    CircleShape
                )
                .clickable(
                    onClick = {
                        calendarRangeDialogClick(cal, start, end)
                    }
                )
            Box(
                modifier = clickModifier,
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = day.toString(),
                        color = if (isStart || isEnd) {
                            // White text stands out on the filled primary circle of an endpoint.
                            Color.White
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontSize = 12.sp
                    )
                    // For example, 5 February 2024 is day of year 36, so its key is 2024036.
                    if (hasData) {
                        // The key is the endpoint flag, so the draw lambda is rebuilt only when
                        // the dot's colour has to change.
                        val onDraw = remember(isStart || isEnd) {
                            calendarRangeDialogCanvas(isStart || isEnd)
                        }
                        Canvas(
                            modifier = Modifier.size(4.dp),
                            onDraw = onDraw
                        )
                    }
                }
            }
        } else {
            // A blank cell keeps the same square shape but has no click handler.
            Box(
                modifier = Modifier.aspectRatio(1f)
            )
        }
    }
}

/**
 * The grid's tap rule: with no start, or with a full range, a tap starts a new range; otherwise it
 * sets the end, and a day before the start becomes the start instead, so start never follows end.
 */
internal fun calendarRangeDialogClick(cal: Calendar, start: MutableState<Calendar?>, end: MutableState<Calendar?>) {
    val first = start.value
    // For example, with start 3 and end 10, a tap on 7 gives start 7 and no end.
    if (first == null || end.value != null) {
        start.value = cal
        end.value = null
    } else if (cal.before(first)) {
        end.value = first
        start.value = cal
    } else {
        end.value = cal
    }
}

/** The data dot: black on an endpoint's primary circle, cyan on the dark surface elsewhere. */
internal fun calendarRangeDialogCanvas(isEndpoint: Boolean): DrawScope.() -> Unit = {
    drawCircle(if (isEndpoint) Color.Black else Color.Cyan)
}
