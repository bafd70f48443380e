/*
 * Keeps the active user's state in the local database: one users row with level, user ids, session
 * id and last background time, plus tutorial marks and pending currency accruals in their own
 * tables. The row is found or created once, when the service is built. After that every getter and
 * setter reads or writes it through a filter on its _id, so no user value is kept in memory. The
 * side tables are keyed by a userId column that holds that row id, not the app's user id. Accruals
 * pile up through addCurrencyAccrual until takeCurrencyAccruals reads and deletes them.
 */
package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.FilterOperator
import app.storage.IntColumnType
import app.storage.LongColumnType
import app.storage.NullableLongColumnType
import app.storage.NullableStringColumnType
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.storage.EventParam

/** The active users row (level, user ids, session times) and what is kept per user. */
class UserService(db: DatabaseHelper, private val projectService: ProjectService) {
    /**
     * Only the columns listed here are read back by select; projectId and isDefaultUser are
     * written when the row is created but never read in this class.
     */
    private val users = TableRepository(db, "users", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("level", IntColumnType),
        SelectParameter("sessionId", NullableLongColumnType),
        SelectParameter("userId", NullableStringColumnType),
        SelectParameter("previousUserId", NullableStringColumnType),
        SelectParameter("lastBackgroundTime", NullableLongColumnType),
    ))
    /**
     * Only _id is selected, since markTutorialStep needs only to know whether a matching row
     * exists.
     */
    private val tutorialMarks = TableRepository(db, "tutorialMarkEntry", listOf(SelectParameter("_id", LongColumnType)))
    private val accruals = TableRepository(db, "currencyAccrualResources", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("type", IntColumnType),
        SelectParameter("name", StringColumnType),
        SelectParameter("amount", LongColumnType),
        SelectParameter("source", StringColumnType),
    ))

    /** The users row id of the active user, created at the first start. */
    val userRowId: Long = projectService.activeUserId?.takeIf { users.select(listOf(idParam("_id", it))).isNotEmpty() }
        ?: users.insert(listOf(
            idParam("projectId", projectService.projectId),
            EventParam("isDefaultUser", EventValue.BooleanValue(true)),
        )).also { projectService.activeUserId = it }

    /**
     * Built once from userRowId, so every read and write below targets the same row for the life
     * of this service.
     */
    private val rowFilter = listOf(idParam("_id", userRowId))
    /**
     * Matches the userId column of the side tables against the users row id, which ties tutorial
     * marks and accruals to this row.
     */
    private val userFilter = listOf(idParam("userId", userRowId))

    /**
     * first() expects the row to be there; userRowId created or confirmed it when this service was
     * built.
     */
    private fun row() = users.select(rowFilter).first()

    private fun update(vararg values: EventParam) {
        users.update(values.toList(), rowFilter)
    }

    /**
     * The cast relies on level being stored as an Int, as the IntColumnType in the users column
     * list declares.
     */
    fun getUserLevel(): Int = row().value("level") as Int

    fun setUserLevel(level: Int) = update(EventParam("level", EventValue.IntValue(level)))

    /** The app's user id, null when none is set. */
    val userId: String? get() = row().value("userId") as String?

    /** Sets the app's user id; an empty one clears it. */
    fun setUserId(userId: String) = update(
        EventParam("userId", EventValue.NullableStringValue(userId.ifEmpty { null })),
        EventParam("previousUserId", EventValue.NullableStringValue(null)),
    )

    /** The user [previousUserId] is now known as [userId]. */
    fun replaceUserId(previousUserId: String, userId: String) = update(
        EventParam("userId", EventValue.NullableStringValue(userId)),
        EventParam("previousUserId", EventValue.NullableStringValue(previousUserId)),
    )

    /**
     * Each get is a fresh select, so a value written through the setter is seen by the next read.
     */
    var sessionId: Long?
        get() = row().value("sessionId") as Long?
        set(value) = update(EventParam("sessionId", EventValue.NullableLongValue(value)))

    var lastBackgroundTime: Long?
        get() = row().value("lastBackgroundTime") as Long?
        set(value) = update(EventParam("lastBackgroundTime", EventValue.NullableLongValue(value)))

    /** Who the requests speak for. */
    fun identifiers(): Identifiers = row().let {
        // Both ids come from the same row read, so userId and previousUserId always belong
        // together.
        Identifiers(
            deviceId = projectService.deviceId,
            userId = it.value("userId") as String?,
            previousUserId = it.value("previousUserId") as String?,
            devtodevId = projectService.devtodevId,
        )
    }

    /** Marks a tutorial step; false when it was marked before. */
    fun markTutorialStep(step: Int): Boolean {
        // The same list serves as the lookup filter and as the row to insert, so the stored mark
        // holds exactly the user row id and the step.
        val filter = userFilter + EventParam("step", EventValue.IntValue(step))
        // E.g. tracking step 3 the first time inserts a mark and answers true; tracking step 3
        // again finds that mark and answers false.
        if (tutorialMarks.select(filter).isNotEmpty()) return false
        tutorialMarks.insert(filter)
        return true
    }

    /** Adds [amount] of [currency] from [source] to the accruals collected since the last tick. */
    fun addCurrencyAccrual(type: DTDAccrualType, currency: String, source: String, amount: Long) {
        val typeFilter = userFilter + EventParam("type", EventValue.IntValue(type.ordinal))
        // All of the user's rows of this type are read, and the one with the same currency name
        // and source is picked in memory.
        val same = accruals.select(typeFilter).firstOrNull { it.value("name") == currency && it.value("source") == source }
        // A new pair gets its own row with a timestamp; a known pair only adds to its amount,
        // which keeps one row per type, currency and source.
        if (same == null) {
            accruals.insert(typeFilter + listOf(
                EventParam("name", EventValue.StringValue(currency)),
                EventParam("source", EventValue.StringValue(source)),
                EventParam("amount", EventValue.LongValue(amount)),
                EventParam("timestamp", EventValue.LongValue(System.currentTimeMillis())),
            ))
        } else {
            // E.g. 10 gold from shop and then 5 more leaves one row with amount 15, updated
            // through its _id.
            accruals.update(
                listOf(EventParam("amount", EventValue.LongValue(same.value("amount") as Long + amount))),
                listOf(idParam("_id", same.value("_id") as Long)),
            )
        }
    }

    /** Takes the collected accruals: accrual type ("earned", "bought") -> currency -> source -> amount. */
    fun takeCurrencyAccruals(): Map<String, Map<String, Map<String, Long>>> {
        val rows = accruals.select(userFilter)
        // The rows just read are deleted, so each accrual is handed out once.
        accruals.delete(rows, userFilter, FilterOperator.JEST_ONE)
        // The stored ordinal indexes DTDAccrualType.values(). E.g. rows (type T, gold, shop, 15)
        // and (type T, gold, quest, 4) give T's lowercased name mapped to gold, which maps shop to
        // 15 and quest to 4. No rows give an empty map.
        return rows.groupBy { DTDAccrualType.values()[it.value("type") as Int].name.lowercase() }
            .mapValues { (_, byType) ->
                byType.groupBy { it.value("name") as String }
                    .mapValues { (_, byName) -> byName.associate { it.value("source") as String to it.value("amount") as Long } }
            }
    }
}
