/*
 * An IOException subtype with no message or cause, so callers can catch it apart from other I/O
 * failures.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException

class TryOnSignInRequired : IOException()
