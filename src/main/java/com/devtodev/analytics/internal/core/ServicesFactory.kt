package com.devtodev.analytics.internal.core

import android.content.Context
import app.storage.DatabaseHelper
import backend.BackendApi
import com.devtodev.analytics.internal.services.ABTestRemoteConfigService
import com.devtodev.analytics.internal.services.ActivityService
import com.devtodev.analytics.internal.services.ConfigService
import com.devtodev.analytics.internal.services.EventsService
import com.devtodev.analytics.internal.services.InvolvedExperimentsService
import com.devtodev.analytics.internal.services.PeopleCardService
import com.devtodev.analytics.internal.services.ProjectService
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.services.SuitableExperimentsService
import com.devtodev.analytics.internal.services.TaskService
import com.devtodev.analytics.internal.services.UserConfigService
import com.devtodev.analytics.internal.services.UserService
import providers.ServiceLocator

/** Builds every service once, over one database, backend client and app key. */
internal class ServicesFactory(
    context: Context,
    db: DatabaseHelper,
    val backend: BackendApi,
    appKey: String,
    val locator: ServiceLocator
) : IServicesFactory {
    override val projectService = ProjectService(context, db, appKey, locator)
    override val userService = UserService(db, projectService)
    val activityService = ActivityService(userService, projectService)
    val eventsService = EventsService(db, userService)
    override val peopleService = PeopleCardService(db, userService, activityService)
    override val reportService = ReportService(db, backend, eventsService, projectService, userService, peopleService)
    override val abTestConfigService = ConfigService(backend, projectService, userService)
    override val taskService = TaskService(projectService)
    override val abTestRemoteConfigService = ABTestRemoteConfigService(db, projectService, userService)
    override val involvedExperimentsService = InvolvedExperimentsService(db, projectService, userService)
    override val suitableExperimentsService = SuitableExperimentsService(db, projectService, userService)
    override val userConfigService = UserConfigService(db, projectService, userService)
}
