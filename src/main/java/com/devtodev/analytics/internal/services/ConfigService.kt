package com.devtodev.analytics.internal.services

import app.identity.IdentifierRequester
import backend.BackendApi
import com.devtodev.analytics.internal.backend.Identifiers

class ConfigService internal constructor(backend: BackendApi, projectService: ProjectService, userService: UserService) : IdentifierRequester {
    override fun request(): Unit = TODO("core issue")
    var i: Boolean = false
    fun receiveConfig(): Unit = TODO("core issue")
    fun receiveUserBackendIds(): Unit = TODO("core issue")
    internal fun getBackendIdentifiers(firstLong: Long, text: String, identifiers: Identifiers, secondLong: Long): Unit = TODO("core issue")
    fun receiveABConfig(): Unit = TODO("A/B issue")
    fun receiveAbBackendOffers(): Unit = TODO("A/B issue")
    fun retryGetOffer(): Unit = TODO("A/B issue")
}
