/*
 * Renders one row of a lazy list of ButtonData and lets the user edit or delete that entry. The
 * row's content comes from items, looked up by index, while deletion works on buttons and hands
 * the filtered list to onButtons. Editing goes through shared MutableState: editBtn receives the
 * entry, GooglePlacesService.resetSession is called, then showEditor is set to true.
 */
package com.example.monitaxi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Holds the lists, shared state and callback that each rendered row reads or writes.
 */
class ButtonItemContent(private val items:List<ButtonData>, private val editBtn:MutableState<ButtonData?>, private val showEditor:MutableState<Boolean>, private val onButtons:Function1<List<ButtonData>, Unit>, private val buttons:List<ButtonData>) {@Composable
/**
 * index must lie within items, or items[index] throws IndexOutOfBoundsException.
 */
operator fun invoke(scope:LazyItemScope, index:Int) {val item = items[index]
        // Delete drops every entry in buttons whose id matches, so duplicates all go: ids 1, 2, 2
        // with item id 2 leaves only 1. Edit sets editBtn before showEditor, so the chosen entry
        // is in place when the editor opens.
        ListItem(
            headlineContent = {Text(text = item.label)},
            supportingContent = {Text(text = item.address)},
            leadingContent = {
                Box(modifier = Modifier.size(24.dp)
                .background(
                                    color = item.color,
                                    shape = CircleShape
                                )
                .border(1.dp, Color.Black, CircleShape)
                )},
            trailingContent = {Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Edit: select this button, start a fresh Places session and open the editor.
                IconButton(
                    onClick = {editBtn.value = item
                        GooglePlacesService.resetSession()
                        showEditor.value = true}) {Icon(
                        painter = painterResource(
                            R.drawable.ic_edit_pen
                        ),
                        contentDescription = stringResource(R.string.cd_edit)
                    )
                }
                // Delete: publish the list without this button.
                IconButton(
                    onClick = {onButtons(buttons.filter { it.id != item.id })}) {Icon(
                        painter = painterResource(
                            id = R.drawable.ic_trash
                        ),
                        contentDescription = stringResource(R.string.settings_btn_delete)
                    )
                }
            }},)}

}
