/*
 * Turns a list index into the content type of the log entry at that index.
 */
package com.example.monitaxi

private class UserLogsContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<LocationLog>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
