package com.devtodev.analytics.external.analytics

enum class DTDReferralProperty { Source, Medium, Content, Campaign, Term }
