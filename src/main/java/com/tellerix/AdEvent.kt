package com.tellerix

/** What happened to an ad, posted on EventBus: 0 opened, 1 closed, 2 clicked. */
class AdEvent(val event: Int)
