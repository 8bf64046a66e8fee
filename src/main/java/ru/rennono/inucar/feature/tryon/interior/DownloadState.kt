package ru.rennono.inucar.feature.tryon.interior

/** Progress and outcome of a save. */
private enum class DownloadState {
    Idle,
    Saving,
    Saved,
    PrepareFailed,
    Failed,
}
