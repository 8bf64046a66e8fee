/*
 * Empty FileProvider subclass that inherits all of its behavior, giving this feature its own
 * provider class.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.core.content.FileProvider

class PapersFileProvider : FileProvider()
