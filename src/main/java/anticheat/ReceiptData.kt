package anticheat

/**
 * Receipt passed to the anti-cheat service for verification.
 */
data class ReceiptData(val platform: String = "android", val receipt: String = "", val signature: String = "", val publicKey: String = "") {
    /**
     * Prints every field in full, including receipt, signature and public key.
     */
    override fun toString(): String =
        "Receipt(platform=$platform, receipt=$receipt, signature=$signature, publicKey=$publicKey)"
}
