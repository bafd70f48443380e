/*
 * The outcome handed to onReceived, with no further detail.
 */
package com.devtodev.analytics.external.abtest

enum class DTDRemoteConfigReceiveResult { Success, Failure }
