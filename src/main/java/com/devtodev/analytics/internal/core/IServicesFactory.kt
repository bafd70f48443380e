package com.devtodev.analytics.internal.core

import com.devtodev.analytics.internal.services.ABTestRemoteConfigService
import com.devtodev.analytics.internal.services.ConfigService
import com.devtodev.analytics.internal.services.InvolvedExperimentsService
import com.devtodev.analytics.internal.services.PeopleCardService
import com.devtodev.analytics.internal.services.ProjectService
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.services.SuitableExperimentsService
import com.devtodev.analytics.internal.services.TaskService
import com.devtodev.analytics.internal.services.UserConfigService
import com.devtodev.analytics.internal.services.UserService

/** The services the A/B module works through. */
interface IServicesFactory {
    val abTestConfigService: ConfigService
    val abTestRemoteConfigService: ABTestRemoteConfigService
    val involvedExperimentsService: InvolvedExperimentsService
    val suitableExperimentsService: SuitableExperimentsService
    val userConfigService: UserConfigService
    val taskService: TaskService
    val reportService: ReportService
    val userService: UserService
    val projectService: ProjectService
    val peopleService: PeopleCardService
}
