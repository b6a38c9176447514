package com.tormenix.iera

/** Messages in createdAt order, oldest first. */
internal fun List<Msg>.sortedByCreatedAt(): List<Msg> = sortedBy { it.createdAt }
