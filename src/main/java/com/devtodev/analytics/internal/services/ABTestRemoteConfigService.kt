package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import app.storage.EventValue
import backend.Batch
import backend.UserProperties
import batch.BatchItem
import com.devtodev.analytics.internal.storage.EventParam
import org.json.JSONObject

/**
 * The A/B config kept for the project: its version and user properties (abTestProject), the
 * experiments (abTestExperiments), the refused marks, and the cleanup of expired and inactive
 * experiments.
 */
class ABTestRemoteConfigService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    private val tables = ABTestTables(db, projectService, userService)

    private fun projectRow() = tables.project.select(tables.projectFilter).firstOrNull()

    /** The version of the last applied A/B config, null before the first. */
    val abTestsProjectVersion: Long? get() = projectRow()?.value("version") as Long?

    fun getUserProperties(): UserProperties? = (projectRow()?.value("userProperties") as String?)?.let {
        val json = JSONObject(it)
        UserProperties(if (json.isNull("country")) null else json.getString("country"))
    }

    /** Keeps the config's version and user properties. */
    fun applyRemoteConfig(config: Batch) {
        val values = listOf(
            EventParam("version", EventValue.LongValue(config.timestamp)),
            EventParam("userProperties", EventValue.NullableStringValue(config.source?.let { JSONObject().put("country", it.country).toString() })),
        )
        if (tables.project.update(values, tables.projectFilter) == 0) tables.project.insert(tables.projectFilter + values)
    }

    /** Stores the active, unexpired experiments (keeping their state) and removes the others listed. */
    fun applyExperiments(items: List<BatchItem>) {
        val now = System.currentTimeMillis()
        items.forEach { item ->
            val row = tables.experiment(item.id)
            if (!item.active || (item.completionDate ?: Long.MAX_VALUE) < now) {
                row?.let(tables::deleteExperiment)
                return@forEach
            }
            val values = listOf(
                EventParam("completionDate", EventValue.NullableLongValue(item.completionDate)),
                EventParam("updateDate", EventValue.LongValue(now)),
                EventParam("parameters", EventValue.StringValue(item.parameters)),
                EventParam("conditions", EventValue.StringValue(item.conditions)),
            )
            if (row == null) {
                tables.experiments.insert(tables.projectFilter + idParam("experimentId", item.id) + EventParam("creationDate", EventValue.LongValue(now)) + values)
            } else {
                tables.experiments.update(values, listOf(idParam("_id", row.value("_id") as Long)))
            }
        }
    }

    /** The server's ids of the stored experiments. */
    fun experimentIds(): List<Long> = tables.experimentRows().map { it.value("experimentId") as Long }

    /** Removes the experiments whose completion date has passed. */
    fun deleteExpiredExperiments() {
        val now = System.currentTimeMillis()
        tables.experimentRows().filter { (it.value("completionDate") as Long? ?: Long.MAX_VALUE) < now }.forEach(tables::deleteExperiment)
    }

    /** Removes the experiments the server says no longer run, with their state. */
    fun deleteInactiveExperimentsState(ids: List<Long>) {
        ids.forEach { id -> tables.experiment(id)?.let(tables::deleteExperiment) }
    }

    /** Marks experiments the server refused to offer, so they are not searched again. */
    fun markAsRefused(ids: List<Long>) {
        ids.forEach { tables.setMark(it, "runAbility", "refused") }
    }
}
