/*
 * Reports the app's installer package and version code, choosing the current or deprecated
 * PackageManager call by SDK level. Null results become "" or 0.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * App identity (installer package, version code).
 */
public class InstallInfo constructor(private val context: Context) {

    public fun getInstallerPackage(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the initiating installer is used. An absent name becomes "".
            context.packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName ?: ""
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
        }

    public fun getVersionCode(): Long = try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // Returned when the app's own package name can't be resolved.
        0L
    }
}
