package ru.rennono.inucar.feature.tryon.interior

/** Progress and outcome of a save. */
internal enum class DownloadState {
    Idle,
    Saving,
    Saved,
    PrepareFailed,
    Failed,
}
