package com.tormenix.iera

// Phone number change state
data class PhoneChg(val step: Int, val nonce: String = "", val botUrl: String = "", val phone: String = "")
