/*
 * Tests the SQLite layer under Robolectric: the helper's schema on a fresh database and after an
 * upgrade from version 3, typed TableRepository queries, and putParams. columns reads names from
 * an empty SELECT *, whose cursor still lists every column.
 */
package app.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.devtodev.analytics.internal.storage.EventParam
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun tables(db: SQLiteDatabase) = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)
        .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    private fun columns(db: SQLiteDatabase, table: String) = db.rawQuery("SELECT * FROM $table", null).use { it.columnNames.toList() }

    @Test
    fun createsSchemaWithAddedColumn() {
        val db = DatabaseHelper(context).writableDatabase
        assertTrue(tables(db).containsAll(listOf("projects", "users", "events", "reports", "peopleCards", "abTestExperimentsState")))
        assertTrue("devtodevIdTimestamp" in columns(db, "deviceIdentifiers"))
    }

    @Test
    fun upgradeKeepsRowsAndAddsWhatIsMissing() {
        // The directory is made first because SQLite creates the file but not its missing folders.
        val file = context.getDatabasePath("devtodev.db").apply { parentFile!!.mkdirs() }
        // Builds a version-3 database by hand, with one project row and a device table that lacks
        // the timestamp column of version 4.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, applicationKey TEXT NOT NULL UNIQUE, configuration TEXT DEFAULT '{}' NOT NULL)")
            old.execSQL("CREATE TABLE deviceIdentifiers (_id INTEGER PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, deviceIdentifier TEXT)")
            old.execSQL("INSERT INTO projects (applicationKey) VALUES ('key')")
            old.version = 3
        }
        val db = DatabaseHelper(context).writableDatabase
        // Opening it through the helper upgraded it to 4, kept the project row and added the
        // missing table and column.
        assertEquals(4, db.version)
        db.rawQuery("SELECT applicationKey FROM projects", null).use { it.moveToFirst(); assertEquals("key", it.getString(0)) }
        assertTrue("reports" in tables(db) && "devtodevIdTimestamp" in columns(db, "deviceIdentifiers"))
    }

    @Test
    fun repositoryInsertsSelectsUpdatesAndDeletes() {
        val users = TableRepository(DatabaseHelper(context), "users", listOf(
            SelectParameter("_id", LongColumnType), SelectParameter("level", IntColumnType),
            SelectParameter("userId", NullableStringColumnType), SelectParameter("sessionId", NullableLongColumnType),
            SelectParameter("isDefaultUser", BooleanColumnType)))
        fun row(level: Int, userId: String?, default: Boolean) = listOf(EventParam("projectId", EventValue.LongValue(1)),
            EventParam("level", EventValue.IntValue(level)), EventParam("userId", EventValue.NullableStringValue(userId)),
            EventParam("isDefaultUser", EventValue.BooleanValue(default)))
        // Three rows: ann at level 3 as the default user, bob at level 5, and a level-5 row with
        // no user id.
        users.insert(row(3, "ann", true)); users.insert(row(5, "bob", false)); users.insert(row(5, null, false))

        val level5 = listOf(EventParam("level", EventValue.IntValue(5)))
        assertEquals(2, users.select(level5).size)
        // EXCEPT_ONE inverts the match, so it returns every row whose level is not 5, which leaves
        // ann's 3.
        assertEquals(listOf(3), users.select(level5, FilterOperator.EXCEPT_ONE).map { (it.findValue("level") as EventValue.IntValue).value })
        // The filter "b%" selects bob alone, so string filters take % as a wildcard; the row with
        // a null user id does not match.
        val bob = users.select(listOf(EventParam("userId", EventValue.StringValue("b%")), EventParam("isDefaultUser", EventValue.BooleanValue(false)))).single()
        // sessionId was never inserted, so it reads back as a null NullableLongValue.
        assertEquals(EventValue.NullableLongValue(null), bob.findValue("sessionId"))
        assertEquals(EventValue.BooleanValue(false), bob.findValue("isDefaultUser"))

        assertEquals(1, users.update(listOf(EventParam("sessionId", EventValue.NullableLongValue(7))), listOf(EventParam("userId", EventValue.StringValue("bob")))))
        assertEquals(EventValue.NullableLongValue(7), users.select(listOf(EventParam("userId", EventValue.StringValue("bob")))).single().findValue("sessionId"))
        // The last level-5 row is the one inserted without a user id.
        assertEquals(EventValue.NullableStringValue(null), users.select(level5).last().findValue("userId"))

        // With EXCEPT_ONE on level 3, both level-5 rows are deleted, and the count is 2.
        assertEquals(2, users.delete(listOf("bob"), listOf(EventParam("level", EventValue.IntValue(3))), FilterOperator.EXCEPT_ONE))
        assertEquals(listOf("ann"), users.select().map { (it.findValue("userId") as EventValue.NullableStringValue).value })
    }

    @Test
    fun putParamsKeepsEachValueType() {
        val values = ContentValues().putParams(listOf(
            EventParam("i", EventValue.IntValue(1)), EventParam("l", EventValue.LongValue(2)),
            EventParam("d", EventValue.DoubleValue(3.5)), EventParam("b", EventValue.BooleanValue(true)),
            EventParam("s", EventValue.StringValue("x")), EventParam("y", EventValue.BytesValue(byteArrayOf(9))),
            EventParam("n", EventValue.NullableLongValue(null)), EventParam("f", EventValue.FloatValue(1.5f)),
            EventParam("t", EventValue.NullableStringValue("z"))))
        // Each value keeps its type: 1 stays an Int and 2L a Long, without widening, and the null
        // NullableLongValue reads back as null.
        assertEquals(listOf(1, 2L, 3.5, true, "x", null, 1.5f, "z"), listOf("i", "l", "d", "b", "s", "n", "f", "t").map { values.get(it) })
        // Byte arrays have no value equality, so they are compared element by element.
        assertArrayEquals(byteArrayOf(9), values.getAsByteArray("y"))
        // get also returns null for a missing key, so this check proves that the null was stored.
        assertTrue(values.containsKey("n"))
    }
}
