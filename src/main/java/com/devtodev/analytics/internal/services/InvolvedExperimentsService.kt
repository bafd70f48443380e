/*
 * Tracks the user's experiment as a marker held in memory and backed by the "involvement" marks of
 * ABTestTables. A marker arrives through cacheExperimentMarker and is kept only when
 * activateExperimentMarker writes its group. tryLoadExperimentMarker reads it back lazily on a
 * later start. The started flag lives in memory only, so it begins false each run and is reset by
 * clearExperimentMarker.
 */
package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import experiments.ExperimentMarker

/**
 * The experiment the user is in: the offer's marker (cached in memory) and its activation, kept
 * as the involvement of the state table so that the next start begins it again.
 */
class InvolvedExperimentsService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    private val tables = ABTestTables(db, projectService, userService)
    private var cached: ExperimentMarker? = null
    private var started = false

    /** True while the user is in an experiment, offered now or activated earlier. */
    val isMarkedExperimentFound: Boolean get() = tryLoadExperimentMarker() != null

    fun cacheExperimentMarker(marker: ExperimentMarker) {
        cached = marker
    }

    fun getCacheExperimentMarker(): ExperimentMarker? = cached

    /** The cached marker, else the kept activation (which is then cached). */
    fun tryLoadExperimentMarker(): ExperimentMarker? {
        // When several involvement marks exist, only the first entry becomes the marker.
        if (cached == null) cached = tables.marks("involvement").entries.firstOrNull()?.let { ExperimentMarker(it.key, it.value) }
        return cached
    }

    /** Drops the marker and its kept activation. */
    fun clearExperimentMarker() {
        tables.marks("involvement").keys.forEach { tables.setMark(it, "involvement", null) }
        cached = null
        started = false
    }

    /** True once the app activated the experiment in this run. */
    fun isActiveExperimentStarted(): Boolean = started

    fun startActiveExperiment() {
        started = true
    }

    /** Keeps the cached marker's group as the activated involvement. */
    fun activateExperimentMarker() {
        // Does nothing when no marker is cached.
        cached?.let { tables.setMark(it.id, "involvement", it.group) }
    }
}
