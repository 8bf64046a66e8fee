/*
 * Lists local result kinds, each tied to an app tab.
 */
package ru.rennono.inucar.feature.notifications

import ru.rennono.inucar.ui.shell.AppTab

enum class LocalResultKind(val tab: AppTab) {
  VehicleCheckReady(AppTab.Garage)
}
