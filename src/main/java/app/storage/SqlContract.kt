/*
 * Empty object implementing the platform BaseColumns interface, whose _ID column name is the _id
 * used by every table here.
 */
package app.storage

import android.provider.BaseColumns

object SqlContract : BaseColumns
