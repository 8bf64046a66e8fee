/*
 * Exposes contract files to other apps through the FileProvider base class, adding no behaviour of
 * its own.
 */
package ru.rennono.inucar.feature.account

import androidx.core.content.FileProvider

class ClientContractFileProvider : FileProvider()
