package com.example.monitaxi

// Maps a lazy list index to the content type of the item at that position.
class ItemsContentTypeLambda(private val contentType:Function1<ButtonData, Any?>, private val items:List<ButtonData>) : (Int) -> Any? {override fun invoke(index:Int):Any? = contentType(items[index])

}
