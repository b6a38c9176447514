package com.tormenix.iera

// Poll attached to a message
data class Poll(val question: String, val options: List<PollOpt>, val multi: Boolean, val closed: Boolean, val totalVoters: Int, val myVotes: List<Int>)
