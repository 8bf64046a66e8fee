/*
 * An IOException subtype with no message or cause, used to signal a studio write failure.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

class StudioWriteException : IOException()
