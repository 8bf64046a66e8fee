package ru.rennono.inucar.ui.profile

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.WiringScope

private fun profileDestinationOf(state: MutableState<ProfileDestination>):ProfileDestination =
    state.value
private fun isOpeningVehicle(state: MutableState<Boolean>):Boolean =
    state.value
internal fun setOpeningVehicle(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}
private fun hasVehicleError(state: MutableState<Boolean>):Boolean =
    state.value
internal fun setVehicleError(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}
private fun isDetailsExpanded(state: MutableState<Boolean>):Boolean =
    state.value
private fun setDetailsExpanded(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}

/**
 * Closes and resets to Home first. The saved vehicle is opened only if this scope is still
 * current.
 */
private fun onVehicleSaved(onClose:(Boolean)->Unit, scope:WiringScope, model:InUCarViewModel, state: MutableState<ProfileDestination>, saved:Vehicle){
    onClose(false)
    setProfileDestination(state, ProfileDestination.Home)
    if (scope.isCurrent()) model.openProfileVehicle(saved)
}
/**
 * Ignores taps while an open is running or the scope is no longer current. The flag is set and the
 * old error cleared before launching, so a second tap in that gap is dropped and the retry row
 * hides at once. The destination is passed as a lambda, so it is read when the open needs it.
 */
private fun onOpenVehicle(scope:WiringScope, feedback:HapticFeedback, scope1:CoroutineScope, state: MutableState<Boolean>, state1: MutableState<Boolean>, records:LocalRecords, model:InUCarViewModel, state2: MutableState<ProfileDestination>){
    if (isOpeningVehicle(state) || !scope.isCurrent()) return
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    setOpeningVehicle(state = state, value = true)
    setVehicleError(state = state1, value = false)
    scope1.launch {
        runVehicleOpen(records, scope, model, { profileDestinationOf(state2) }, { setOpeningVehicle(state = state, value = it) }, { setVehicleError(state = state1, value = it) })
    }
}

@Composable
private fun profileScreenCardContent(records: LocalRecords?, content: GarageContent, screen: Screen,language: AppLanguage,modifier:Modifier,onOpenVehicle:(()->Unit)?,model: InUCarViewModel,openingVehicle: MutableState<Boolean>,vehicleResumeFailed: MutableState<Boolean>,columnScope: ColumnScope,) {
	// Until records are loaded, the loading state shows whatever the garage content is.
	when {
		records == null -> InUCarState(
			InUCarStateKind.Loading,
			stringResource(R.string.profil_vehicle_loading),
		)
		else -> when (content) {
			is GarageContent.Ready -> ProfileVehicleIdentity(
				(screen as Screen.Account).identity,
				content.vehicles.firstOrNull(),
				records,
				language,
				modifier,
				checkNotNull(onOpenVehicle),
			)
			GarageContent.Loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_vehicle_loading))
			is GarageContent.Failed -> VehicleLoadError(content.error, remember(model) { model::retryGarage })
	}
	}
	// These rows are added under the garage content rather than replacing it.
	if (isOpeningVehicle(openingVehicle)) InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_vehicle_loading))
	// Retrying reuses the open callback, so there is no error row without one.
	if (hasVehicleError(vehicleResumeFailed) && onOpenVehicle != null) VehicleLoadError(UiError(R.string.garage_error), onOpenVehicle)
	HorizontalDivider(
		modifier = Modifier.padding(vertical = InUCarSpacing.m),
		color = InUCarPalette.separator,
	)
	// The wallet also casts, so this card always needs an Account screen.
	ProfileWallet(screen as Screen.Account ,language)
}

@Composable
private fun ProfileStatus(@StringRes label: Int) {
	// The polite live region makes screen readers announce status changes without interrupting
	// speech.
	Surface(
		shape = RoundedCornerShape(InUCarRadius.large),
		color = InUCarPalette.raised,
	) {
		Text(
			stringResource(label),
			Modifier
				.padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.s)
				.semantics { liveRegion = LiveRegionMode.Polite },
			style = InUCarType.support,
			color = InUCarPalette.champagne,
		)
	}
}

@Composable
internal fun ProfileNote(@StringRes label: Int) {
	Text(
		stringResource(label),
		style = InUCarType.support,
		color = InUCarPalette.secondaryText,
	)
}
