package app.storage

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun createsSchema() {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase
        db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='reports'", null).use {
            it.moveToFirst(); assertEquals(1, it.getInt(0))
        }
    }
}
