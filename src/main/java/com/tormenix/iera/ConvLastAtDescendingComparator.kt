package com.tormenix.iera

/** Most-recent first. */
internal fun List<Conv>.sortedLatestFirst(): List<Conv> = sortedByDescending { it.lastAt }
