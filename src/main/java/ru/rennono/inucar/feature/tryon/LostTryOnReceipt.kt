/*
 * IOException subtype without a message or cause, so only its type distinguishes it.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException

class LostTryOnReceipt : IOException()
