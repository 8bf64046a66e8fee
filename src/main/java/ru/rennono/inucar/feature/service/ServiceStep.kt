package ru.rennono.inucar.feature.service

/** The service interval in force and where it comes from. */
data class ServiceStep(val plan: ServicePlan, val origin: ServiceStepOrigin)

enum class ServiceStepOrigin { Own, Factory, Orientation, SelfManaged, Common }
