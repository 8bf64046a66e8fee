package ru.rennono.inucar.ui.wiring

/** No acceptance dependencies are provided here. */
fun euroAcceptanceDependencies(): EuroAcceptanceDependencies? = null
