package install.referrer

import providers.PlayServiceRepository

/**
 * Holds the repository that ReferrerStateNotifier asks to deliver the referrer close step.
 */
class PlayServiceWrapper(
    val playServiceRepository: PlayServiceRepository
)
