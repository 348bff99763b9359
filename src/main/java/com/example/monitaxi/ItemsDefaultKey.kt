package com.example.monitaxi

// Default key/contentType for lazy items: none.
object ItemsDefaultKey : (Any?) -> Nothing? {override fun invoke(item:Any?):Nothing? = null

}
