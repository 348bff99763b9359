/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.example.monitaxi

private class UserLogsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
