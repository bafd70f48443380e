/*
 * Holds the GoogleAdvertising instance that ServiceLocator creates lazily from its Context.
 */
package providers

import advertising.GoogleAdvertising

class AdvertisingHolder(val googleAdvertising:GoogleAdvertising)
