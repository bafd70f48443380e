package app.device

/** A screen's size in pixels. */
data class ScreenSize(val w: Int, val h: Int)
