package com.example.monitaxi

// Maps a lazy list index to the key of the item at that position.
class ItemsKeyLambda(private val key:Function1<ButtonData, Any>, private val items:List<ButtonData>) : (Int) -> Any {override fun invoke(index:Int):Any = key(items[index])

}
