/*
 * Chooses which stored experiments can be offered by combining three checks. The first is an
 * in-memory audience set filled by updateActiveAudienceState. The second is the trigger in each
 * experiment's conditions JSON, and the third is the persistent "runAbility" marks. After
 * removeAudienceCheckMarks, searches find nothing until the audience is checked again, and the set
 * is lost on restart while the marks are kept. addSuitableExperiments holds the ids of the pending
 * offer, and markAsProcessed retires them.
 */
package com.devtodev.analytics.internal.services

import app.report.Record
import app.storage.DatabaseHelper
import experiments.AudienceRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the experiments the user may be offered: those whose audience rules the user meets
 * (checked against an [AudienceRequest]), whose trigger the event matches and that are neither
 * refused nor processed. Keeps the experiments an offer is asked for and the processed marks.
 */
class SuitableExperimentsService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    private val tables = ABTestTables(db, projectService, userService)
    /**
     * Ids of experiments whose audience rules passed; the set only grows until
     * removeAudienceCheckMarks clears it.
     */
    private val audience = mutableSetOf<Long>()
    private var suitable = emptyList<Long>()

    /** The unmarked experiments of the user's audience whose trigger [event] meets (no trigger: any or none). */
    fun searchSuitableExperiments(event: Record?): List<Long> {
        val marks = tables.marks("runAbility")
        return tables.experimentRows().map { it.value("experimentId") as Long to JSONObject(it.value("conditions") as String) }
            .filter { (id, conditions) -> id in audience && id !in marks && triggered(conditions.optJSONObject("trigger"), event) }
            .map { it.first }
    }

    private fun triggered(trigger: JSONObject?, event: Record?): Boolean = when {
        trigger == null -> true
        // The event's code must match the trigger's code, and a trigger with a name also compares
        // the event JSON's name. For example, {"code":"x","name":"y"} meets only an "x" event
        // whose name is "y".
        event == null || event.code != trigger.getString("code") -> false
        else -> !trigger.has("name") || JSONObject(event.getJson()).optString("name") == trigger.getString("name")
    }

    /** Sets the experiments an offer is asked for. */
    fun addSuitableExperiments(ids: List<Long>) {
        suitable = ids
    }

    /** The experiments of the pending offer that are not marked yet. */
    fun getSuitableExperiments(): List<Long> {
        // The marks are reread so ids processed since addSuitableExperiments are dropped.
        val marks = tables.marks("runAbility")
        return suitable.filter { it !in marks }
    }

    /** Marks experiments as done with, so they are not offered again. */
    fun markAsProcessed(ids: List<Long>) {
        ids.forEach { tables.setMark(it, "runAbility", "processed") }
    }

    fun removeAudienceCheckMarks() {
        audience.clear()
    }

    /** Marks the stored experiments whose every audience rule [request] meets. */
    fun updateActiveAudienceState(request: AudienceRequest) {
        tables.experimentRows().forEach { row ->
            val rules = JSONObject(row.value("conditions") as String).optJSONArray("audience") ?: JSONArray()
            // An experiment without an audience array passes, since all() over no rules is true.
            if ((0 until rules.length()).all { meets(rules.getJSONObject(it), request) }) audience += row.value("experimentId") as Long
        }
    }

    /** One rule: {"field", "op", "value"}; "in" takes an array. A field the user lacks never meets. */
    private fun meets(rule: JSONObject, request: AudienceRequest): Boolean {
        // field gives null for an unknown or absent value, and that fails every op, "!=" included.
        val actual = field(rule.getString("field"), request) ?: return false
        val expected = rule.get("value")
        // order is null unless both sides are numbers, so ">" on strings never meets. For example,
        // level 7 against 5.0 compares as 7.0 to 5.0 and gives 1.
        val order = if (actual is Number && expected is Number) actual.toDouble().compareTo(expected.toDouble()) else null
        return when (rule.getString("op")) {
            "==" -> same(actual, expected)
            "!=" -> !same(actual, expected)
            ">" -> order != null && order > 0
            ">=" -> order != null && order >= 0
            "<" -> order != null && order < 0
            "<=" -> order != null && order <= 0
            "in" -> (expected as JSONArray).let { values -> (0 until values.length()).any { same(actual, values.get(it)) } }
            else -> false
        }
    }

    /**
     * Numbers compare by double value, so 3 and 3.0 match; anything else uses equals.
     */
    private fun same(actual: Any, expected: Any): Boolean =
        if (actual is Number && expected is Number) actual.toDouble() == expected.toDouble() else actual == expected

    /**
     * Any name not listed is looked up in peopleInfo.parameters.
     */
    private fun field(name: String, request: AudienceRequest): Any? = when (name) {
        "screenInches" -> request.screenInches
        "country" -> request.country
        "language" -> request.language
        "appVersion" -> request.appVersion
        "level" -> request.level
        "created" -> request.created
        "isNewUser" -> request.isNewUser
        "firstVersion" -> request.firstVersion
        "payingCapacity" -> request.payingCapacity
        "paymentsCount" -> request.paymentsCount
        "paymentsSum" -> request.paymentsSum
        "subscriptionPaymentsCount" -> request.subscriptionPaymentsCount
        "subscriptionPaymentsSum" -> request.subscriptionPaymentsSum
        "subscriptionStatus" -> request.subscriptionStatus
        "channel" -> request.channel
        "campaign" -> request.campaign
        "hasPayments" -> request.hasPayments
        "daysSinceCreated" -> request.daysSinceCreated
        else -> request.peopleInfo.parameters[name]
    }
}
