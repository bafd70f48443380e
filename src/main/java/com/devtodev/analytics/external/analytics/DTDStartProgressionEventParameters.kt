package com.devtodev.analytics.external.analytics

/** What a progression (a level, a quest) starts with. */
class DTDStartProgressionEventParameters(var difficulty: Int? = null, var source: String? = null)
