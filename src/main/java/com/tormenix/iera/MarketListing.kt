package com.tormenix.iera

// A sale listing shown in the market.
data class MarketListing(val id: String, val title: String, val descr: String?, val price: Long?, val gov: String?, val cat: String?, val photo: String?, val createdAt: Long, val mine: Boolean, val sellerId: String, val sellerName: String?)
