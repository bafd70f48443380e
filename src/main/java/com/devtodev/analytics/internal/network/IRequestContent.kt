package com.devtodev.analytics.internal.network

/** A request body with its headers. */
interface IRequestContent {
    fun getBase64Headers(): Map<String, String>
    fun getContent(): ByteArray
    fun getHeader(): Map<String, String>
    fun isEmpty(): Boolean
}
