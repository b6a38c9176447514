package com.tormenix.iera

import kotlin.comparisons.compareValues

/** Orders queued messages oldest first by their creation time. */
class FlushOutboxComparator<T> : Comparator<Any> {
    /**
     * Any element that is not a Msg makes the cast throw.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as Msg).createdAt, (b as Msg).createdAt)
}
