/*
 * Turns a list index into the key computed for the log entry at that index.
 */
package com.example.monitaxi

private class UserLogsKeyLookup(private val key: (Any?) -> Any?, private val items: List<LocationLog>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
