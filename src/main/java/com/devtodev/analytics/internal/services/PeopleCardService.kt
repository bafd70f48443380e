package com.devtodev.analytics.internal.services

import app.people.PeopleBackend
import app.storage.DatabaseHelper
import app.values.PeopleValue

class PeopleCardService(db: DatabaseHelper, userService: UserService) : PeopleBackend {
    fun getParameters(all: Boolean): Map<String, Any> = TODO("people issue")
    override fun setValue(key: String, value: PeopleValue): Unit = TODO("people issue")
    override fun increment(key: String, value: PeopleValue): Unit = TODO("people issue")
    override fun getValue(key: String, completionHandler: (PeopleValue?) -> Unit): Unit = TODO("people issue")
    override fun unset(keys: List<String>): Unit = TODO("people issue")
    override fun clearUser(): Unit = TODO("people issue")
}
