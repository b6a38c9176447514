package com.tormenix.iera

// Default content type for list items: none
object ChatScreenItemsNoContentType : Function1<Any?, Any?> {
  /**
   * Every message gets the same null content type.
   */
  override operator fun invoke(it: Any?): Any? = null
  }
