/*
 * Task that asks the config service to fetch backend identifiers for one project and app version.
 */
package app.service.tasks

import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.services.ConfigService

internal class GetBackendIdentifiersTask(
    private val service: ConfigService,
    private val projectId: Long,
    private val appVersion: String,
    private val identifiers: Identifiers,
    private val versionCode: Long
) : (() -> Unit) {

    /**
     * Passes on the values captured at construction unchanged, so they reflect the state when the
     * task was built.
     */
    override fun invoke() {
        service.getBackendIdentifiers(
            projectId,
            appVersion,
            identifiers,
            versionCode
        )
    }
}
