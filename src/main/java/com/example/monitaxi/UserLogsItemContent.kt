/*
 * Draws one location log entry as a card with a bold timestamp, an optional red event line, and
 * the gray address. The instance keeps the log list and the date format, and invoke only reads the
 * entry at the given index. The index must lie within the list, or the read throws. The event line
 * is derived from the destination field, which carries either an event code or an order text.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

internal class UserLogsItemContent(private val items: List<LocationLog>, private val dateFormat: SimpleDateFormat) {
                    @Composable
                    operator fun invoke(scope: LazyItemScope, index: Int) {
                        val log = items[index]
                        // If converting or formatting the timestamp throws, the row shows "Invalid
                        // Date" and still draws.
                        val dateText = try { dateFormat.format(log.timestamp.toDate()) } catch (e: Exception) { "Invalid Date" }

                        Card(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(dateText, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                // Plain location updates carry no event to show
                                if (log.destination != null && log.destination != "Background Update" && log.destination != "LOCATION_UPDATE") {
                                    // APP_OPEN, install and update codes get labels, and any other
                                    // destination is shown as an order. For example,
                                    // "APP_UPDATED_v2.1" becomes "App Updated (2.1)" because the
                                    // text after the first "v" is kept. A code with no "v" keeps
                                    // its whole text inside the parentheses.
                                    val displayText = when {
                                        log.destination == "APP_OPEN" -> "App opened"
                                        log.destination?.startsWith("APP_INSTALLED") == true -> "App Installed (${log.destination?.substringAfter("v")})"
                                        log.destination?.startsWith("APP_UPDATED") == true -> "App Updated (${log.destination?.substringAfter("v")})"
                                        else -> "Order: ${log.destination}"
                                    }
                                    Text(
                                        text = displayText,
                                        color = Color.Red,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // The address is shown for every entry, even when the event line
                                // is hidden.
                                Text(log.address, color = Color.Gray, fontSize = 12.sp)
                            }
                        }
                    }
                }
