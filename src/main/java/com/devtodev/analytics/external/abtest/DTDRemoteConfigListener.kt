/*
 * Callbacks the SDK calls on the app's listener. setRemoteConfigListener drops the listener when
 * no A/B module exists yet.
 */
package com.devtodev.analytics.external.abtest

/** The app's view of the A/B remote configuration: received, about to change, changed. */
interface DTDRemoteConfigListener {
    fun onReceived(result: DTDRemoteConfigReceiveResult)
    fun onPrepareToChange()
    fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?)
}
