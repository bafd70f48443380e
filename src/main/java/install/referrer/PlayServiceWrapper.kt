/*
 * Holds the aliased providers.ReferrerListener so ReferrerStateNotifier can reach it.
 */
package install.referrer

import providers.ReferrerListener as PlayServiceRepository

class PlayServiceWrapper(
    val playServiceRepository: PlayServiceRepository
)
