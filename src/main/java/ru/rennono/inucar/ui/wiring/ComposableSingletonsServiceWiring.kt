/*
 * Supplies two stored composable lambdas for service screens, and each getter returns the same
 * instance on every call instead of building a new lambda.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

internal object ComposableSingletonsServiceWiring {
    fun garageError(): @Composable ColumnScope.() -> Unit = garageErrorLambda
    fun searchEmpty(): @Composable ColumnScope.() -> Unit = searchEmptyLambda
}

private val garageErrorLambda: @Composable ColumnScope.() -> Unit = {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(R.string.service_garage_error),
    )
}

/**
 * Uses the Error kind like garageErrorLambda; the two lambdas differ only in their string
 * resource.
 */
private val searchEmptyLambda: @Composable ColumnScope.() -> Unit = {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(R.string.service_search_empty),
    )
}
