/*
 * Holds the InstallInfo instance that ServiceLocator creates lazily from its Context.
 */
package providers

import app.device.InstallInfo

class AndroidApplicationHolder(val androidApplication:InstallInfo)
