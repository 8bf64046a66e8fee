package ru.rennono.inucar.ui.shell

/** How the shell handles the system back key. */
enum class BackAction {
    /** Closes the open vehicle. */
    CloseVehicle,

    /** Closes sign-in. */
    SignIn,

    /** Returns to the start tab. */
    StartTab,
}
