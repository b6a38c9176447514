package com.tormenix.iera

// Maps an item index to the key of the item at that index
class ChatScreenItemsKey(
    private val key: Function1<Msg, Any>,
    private val items: List<Msg>
) : Function1<Int, Any> {
  /**
   * index must be a valid index into items, otherwise items[index] throws.
   */
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
  }
