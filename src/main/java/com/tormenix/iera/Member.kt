package com.tormenix.iera

// A member with a role
data class Member(val user: User, val role: String)
