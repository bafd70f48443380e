/*
 * Creates and maintains the SQLite schema for the analytics storage: project and user rows,
 * per-user tables that reference users, and project-level tables for identifiers, payments,
 * subscriptions and A/B tests. SQLiteOpenHelper picks the callback when the database is first
 * opened: onCreate for a new file, onUpgrade when the stored version is below 4, onDowngrade when
 * it is above. onUpgrade just replays onCreate, so every statement in onCreate must also succeed
 * against a database that already has tables and rows. That is why each table is created with IF
 * NOT EXISTS and the one added column is checked for first.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.devtodev.analytics.internal.logger.Logger

/**
 * Opens the named database file at schema version 4. Raising that number makes the next open run
 * onUpgrade, which only creates missing tables and adds the timestamp column. A changed column in
 * an existing table would therefore need its own ALTER statement in onCreate.
 */
class DatabaseHelper constructor(context: Context) : SQLiteOpenHelper(
    context,
    "devtodev.db",
    null,
    4
) {
    /**
     * BaseColumns names the _id column as _ID; every table below uses _id as its integer primary
     * key, matching that convention.
     */
    val contract = SqlContract

    /**
     * SQLiteOpenHelper runs this inside the transaction it opens for the create or upgrade. If any
     * statement throws, the whole batch is rolled back and the stored version stays unchanged.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Because onUpgrade also calls onCreate, this message is logged on upgrades too, not only
        // on a first launch.
        Logger.debug("It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)

        // Statements run in list order, with parent tables before the tables that reference them.
        // applicationKey is unique across projects, and users is unique per (projectId, userId).
        // SQLite treats NULLs as distinct in a UNIQUE constraint, so one project can have several
        // users rows with a null userId.
        listOf<String>(
            "CREATE TABLE IF NOT EXISTS projects (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "applicationKey TEXT NOT NULL UNIQUE,\n" +
                    "activeUserId INTEGER,\n" +
                    "trackingAvailable INTEGER,\n" +
                    "applicationBundle TEXT,\n" +
                    "applicationVersion TEXT,\n" +
                    "applicationBuildVersion TEXT,\n" +
                    "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
                    "isReferralSent TEXT,\n" +
                    "savedTime INTEGER,\n" +
                    "categoriesVersion INTEGER,\n" +
                    "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS users (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                    "level INTEGER DEFAULT 1 NOT NULL,\n" +
                    "sessionId INTEGER,\n" +
                    "userId TEXT,\n" +
                    "previousUserId TEXT,\n" +
                    "lastForegroundTime INTEGER,\n" +
                    "lastBackgroundTime INTEGER,\n" +
                    "isDefaultUser INTEGER,\n" +
                    "isResourceAggregationEnable INTEGER,\n" +
                    "UNIQUE(projectId, userId));",

            "CREATE TABLE IF NOT EXISTS events (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
                    "code TEXT,\n" +
                    "eventJson TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS reports (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
                    "packagesJson TEXT,\n" +
                    "uuid TEXT DEFAULT '{}' NOT NULL\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS levelResource (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
                    "type INTEGER NOT NULL,\n" +
                    "name TEXT,\n" +
                    "amount INTEGER NOT NULL\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS currencyAccrualResources (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                    "type INTEGER NOT NULL,\n" +
                    "name TEXT,\n" +
                    "amount INTEGER NOT NULL,\n" +
                    "source TEXT,\n" +
                    "timestamp INTEGER NOT NULL\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS deviceIdentifiers (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                    "deviceIdentifier TEXT,\n" +
                    "previousDeviceIdentifier TEXT,\n" +
                    "devtodevId INTEGER,\n" +
                    "crossPlatformDevtodevId INTEGER,\n" +
                    "uuid TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS devToDevUuid (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "uuid TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS paymentMarks (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                    "orderId TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                    "step INTEGER\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS peopleCards (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
                    "json TEXT DEFAULT '[]',\n" +
                    "updated INTEGER DEFAULT 0 NOT NULL,\n" +
                    "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
                    "changedKeys TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "identifier TEXT,\n" +
                    "buttons TEXT);",

            "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "metadata TEXT DEFAULT '[]');",

            "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                    "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS abTestProject (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
                    "version INTEGER NOT NULL,\n" +
                    "userProperties TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                    "experimentId INTEGER,\n" +
                    "creationDate INTEGER, \n" +
                    "updateDate INTEGER, \n" +
                    "completionDate INTEGER, \n" +
                    "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                    "parameters TEXT, \n" +
                    "conditions TEXT \n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                    "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                    "runAbility TEXT, \n" +
                    "involvement TEXT \n" +
                    ");",
        ).forEach { query ->
            db.execSQL(query)
        }

        // CHANGE TABLE
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        // SELECT * exposes the table's column names even when it has no rows, so this check also
        // works on a fresh database. It depends on deviceIdentifiers having been created by the
        // list above.
        val names = cursor.columnNames
        // Only the column names are needed, so the cursor is closed before any further statement
        // runs.
        cursor.close()

        // ADD COLUMN fails if the column already exists, so a replay through onUpgrade must skip
        // it; the names check makes this step idempotent. Rows that existed before the ALTER get
        // NULL in the new column.
        listOf<String>(
            "ALTER TABLE deviceIdentifiers ADD COLUMN devtodevIdTimestamp INTEGER"
        ).forEach { query ->
            if (!names.contains("devtodevIdTimestamp")) {
                db.execSQL(query)
            }
        }

        listOf<String>(
            "CREATE TABLE IF NOT EXISTS abTestProject (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
                    "version INTEGER NOT NULL,\n" +
                    "userProperties TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                    "experimentId INTEGER,\n" +
                    "creationDate INTEGER, \n" +
                    "updateDate INTEGER, \n" +
                    "completionDate INTEGER, \n" +
                    "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                    "parameters TEXT, \n" +
                    "conditions TEXT \n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                    "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                    "runAbility TEXT, \n" +
                    "involvement TEXT \n" +
                    ");",
        ).forEach { query ->
            db.execSQL(query)
        }
    }

    /**
     * Upgrades by replaying onCreate: missing tables are created and the timestamp column is added
     * if absent, while existing tables keep their columns and data. oldVersion and newVersion are
     * not consulted, so every path, such as 1 to 4 or 3 to 4, takes the same steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * After this returns, SQLiteOpenHelper records version 4 in the file, so a later open at
     * version 4 runs no callback and the newer schema stays as it was built.
     */
    override fun onDowngrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Overridden so that a downgrade does not throw and keeps the existing tables.
    }
}
