package com.tormenix.iera

// Maps an item index to the content type of the item at that index
class ChatScreenItemsContentType(
    private val contentType: Function1<Msg, Any?>,
    private val items: List<Msg>
) : Function1<Int, Any?> {
  /**
   * index must be a valid index into items, otherwise items[index] throws.
   */
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
  }
