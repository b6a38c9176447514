package com.tormenix.iera

/** Default content type: none for every item. */
internal val StickerTrayNoContentType: (Any) -> Any? = { null }
