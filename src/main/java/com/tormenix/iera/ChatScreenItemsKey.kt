package com.tormenix.iera

// Maps an item index to the key of the item at that index
class ChatScreenItemsKey(
    private val key: Function1<Msg, Any>,
    private val items: List<Msg>
) : Function1<Int, Any> {
  /**
   * p1 must be a valid index into items, otherwise items[p1] throws.
   */
  override operator fun invoke(p1: Int): Any = key.invoke(items[p1])
  }
