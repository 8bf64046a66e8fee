/*
 * Defines a distinct IOException subtype with no message, which callers can catch separately.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

class StudioRemovalBlocked : IOException()
