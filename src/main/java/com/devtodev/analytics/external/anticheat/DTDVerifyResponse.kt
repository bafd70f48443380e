package com.devtodev.analytics.external.anticheat

/** The answer to a receipt check, with the server's text when it gave one. */
data class DTDVerifyResponse(val receiptStatus: DTDReceiptStatus, val verificationResult: String?)
