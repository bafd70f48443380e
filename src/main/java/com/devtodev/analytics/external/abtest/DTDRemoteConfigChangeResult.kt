/*
 * The outcome handed to onChanged, together with a nullable exception.
 */
package com.devtodev.analytics.external.abtest

enum class DTDRemoteConfigChangeResult { Success, Failure }
