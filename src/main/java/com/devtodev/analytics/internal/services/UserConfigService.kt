/*
 * Holds the remote config parameters in memory only. toRemoteConfigParameters reads the
 * experiment's stored parameters JSON, picks the object for the marker's group and turns its
 * top-level keys into a map, which stays until cleared.
 */
package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import experiments.ExperimentMarker
import org.json.JSONObject

/** The remote config in force: the parameters of the group the user was given. */
class UserConfigService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    private val tables = ABTestTables(db, projectService, userService)
    private var parameters: Map<String, Any>? = null

    /** The applied parameters, null when none are. */
    fun getUserConfig(): Map<String, Any>? = parameters

    /** Applies the parameters of the marker's group; false when the experiment or group is unknown. */
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        // A missing experiment, null parameters or an unknown group leaves the previous parameters
        // in place.
        val groups = (tables.experiment(marker.id)?.value("parameters") as String?)?.let(::JSONObject) ?: return false
        val group = groups.optJSONObject(marker.group) ?: return false
        parameters = group.keys().asSequence().associateWith { group.get(it) }
        return true
    }

    fun clearRemoteConfigParameters() {
        parameters = null
    }
}
