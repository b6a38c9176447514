package com.tormenix.iera

/** Chat search hits in createdAt order, oldest first. */
internal fun List<Msg>.sortedSearchResults(): List<Msg> = sortedBy { it.createdAt }
