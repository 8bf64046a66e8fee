/*
 * An empty FileProvider subclass that inherits all behaviour unchanged under its own class name.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.core.content.FileProvider

internal class EuroprotocolFileProvider : FileProvider()
