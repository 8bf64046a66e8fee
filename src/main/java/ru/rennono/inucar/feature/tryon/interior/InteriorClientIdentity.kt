/*
 * Returns the given user id unchanged as the client identity.
 */
package ru.rennono.inucar.feature.tryon.interior

private class InteriorClientIdentity {
    suspend operator fun invoke(userId: String): String = userId
}
