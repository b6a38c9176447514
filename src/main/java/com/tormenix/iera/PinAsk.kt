package com.tormenix.iera

// PIN prompt; onOk runs once it succeeds
class PinAsk(val setup: Boolean, val onOk: () -> Unit)
