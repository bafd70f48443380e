/*
 * Contract for checking a purchase receipt's data and returning the server's verification
 * response.
 */
package com.devtodev.analytics.internal.services

import anticheat.ReceiptData
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse

/** Checks a purchase receipt with the server. */
interface IAntiCheatService {
    fun receiveReceiptStatus(data: ReceiptData): DTDVerifyResponse
}
