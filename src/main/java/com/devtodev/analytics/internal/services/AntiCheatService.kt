/*
 * Packs a receipt, its signature and its public key into a JSON body and sends it with the current
 * identifiers to the backend's verifyPayment call, returning the backend's verdict unchanged.
 */
package com.devtodev.analytics.internal.services

import anticheat.ReceiptData
import backend.BackendApi
import backend.BackendMessage
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.Identifiers
import org.json.JSONObject

/** Checks a purchase receipt with the server; runs on the network thread. */
internal class AntiCheatService(
    private val backend: BackendApi,
    private val identifiers: () -> Identifiers
) : IAntiCheatService {

    override fun receiveReceiptStatus(data: ReceiptData): DTDVerifyResponse {
        val body = JSONObject()
            .put("receipt", data.receipt)
            .put("signature", data.signature)
            .put("publicKey", data.publicKey)
        // The identifiers lambda is called on each check, so every request carries the ids current
        // at that moment.
        return backend.verifyReceipt("verifyPayment", BackendMessage(body.toString(), identifiers()))
    }
}
