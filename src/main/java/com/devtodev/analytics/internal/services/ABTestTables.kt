package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.FilterOperator
import app.storage.LongColumnType
import app.storage.NullableLongColumnType
import app.storage.NullableStringColumnType
import app.storage.SelectParameter
import app.storage.SelectRecords
import app.storage.StringColumnType
import app.storage.TableRepository
import com.devtodev.analytics.internal.storage.EventParam

/**
 * The A/B tables as the A/B services share them: the project's A/B config, its experiments (by the
 * server's experiment id) and the active user's state of each (runAbility, involvement).
 */
internal class ABTestTables(db: DatabaseHelper, private val projectService: ProjectService, private val userService: UserService) {
    val project = TableRepository(db, "abTestProject", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("version", LongColumnType),
        SelectParameter("userProperties", NullableStringColumnType),
    ))
    val experiments = TableRepository(db, "abTestExperiments", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("experimentId", LongColumnType),
        SelectParameter("completionDate", NullableLongColumnType),
        SelectParameter("parameters", StringColumnType),
        SelectParameter("conditions", StringColumnType),
    ))
    private val states = TableRepository(db, "abTestExperimentsState", listOf(
        SelectParameter("experimentId", LongColumnType),
        SelectParameter("runAbility", NullableStringColumnType),
        SelectParameter("involvement", NullableStringColumnType),
    ))

    val projectFilter: List<EventParam> get() = listOf(idParam("projectId", projectService.projectId))

    fun experimentRows(): List<SelectRecords> = experiments.select(projectFilter)

    /** The row of the server's experiment [id], null when it is not stored. */
    fun experiment(id: Long): SelectRecords? = experiments.select(projectFilter + idParam("experimentId", id)).firstOrNull()

    /** The active user's non-null [column] ("runAbility" or "involvement") per server experiment id. */
    fun marks(column: String): Map<Long, String> {
        val ids = experimentRows().associate { it.value("_id") as Long to it.value("experimentId") as Long }
        return states.select(listOf(idParam("userId", userService.userRowId))).mapNotNull { state ->
            val id = ids[state.value("experimentId")]
            val mark = state.value(column) as String?
            if (id != null && mark != null) id to mark else null
        }.toMap()
    }

    /** Sets [column] of the active user's state of the server's experiment [id], if it is stored. */
    fun setMark(id: Long, column: String, mark: String?) {
        val rowId = experiment(id)?.value("_id") as Long? ?: return
        val filter = listOf(idParam("userId", userService.userRowId), idParam("experimentId", rowId))
        val value = EventParam(column, EventValue.NullableStringValue(mark))
        if (states.update(listOf(value), filter) == 0) states.insert(filter + value)
    }

    /** Removes an experiment row and every state kept for it. */
    fun deleteExperiment(row: SelectRecords) {
        val rowId = row.value("_id") as Long
        states.delete(listOf(row), listOf(idParam("experimentId", rowId)), FilterOperator.JEST_ONE)
        experiments.delete(listOf(row), listOf(idParam("_id", rowId)), FilterOperator.JEST_ONE)
    }
}
