/*
 * An IOException subtype with no message or cause, so any handler that catches IOException also
 * catches it.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException

class TryOnStudioUnavailable : IOException()
