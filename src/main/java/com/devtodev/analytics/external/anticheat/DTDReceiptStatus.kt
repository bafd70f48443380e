package com.devtodev.analytics.external.anticheat

enum class DTDReceiptStatus { ReceiptValid, ReceiptNotValid, ReceiptServerError, ReceiptInternalError }
