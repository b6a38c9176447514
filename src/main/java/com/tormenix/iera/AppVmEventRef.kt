package com.tormenix.iera

import org.json.JSONObject

/** Realtime event callback bound to this view model's onEvent. */
internal fun AppVm.rtEventHandler(): (JSONObject) -> Unit = this::onEvent
