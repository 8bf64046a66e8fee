package ru.rennono.inucar.ui

import androidx.core.content.FileProvider

/** The app's own [FileProvider] for sharing garage files by content URI. */
class GarageFileProvider : FileProvider()
