/*
 * Hooks the A/B module exposes for the activity lifecycle and the public remote-config calls.
 */
package abtest

/** The A/B module's part of the app's life and of the public remote-config calls. */
interface ABTestApi {
    fun startActivity()
    fun stopActivity()
    fun getConfig(): Map<String, Any>?
    fun activateInvolvedExperiment()
    fun resetConfiguration()
}
