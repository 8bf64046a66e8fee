/*
 * Returns a saved project's id through index syntax: TryOnProjectIdGetter[project].
 */
package ru.rennono.inucar.feature.tryon

private object TryOnProjectIdGetter {
    operator fun get(project: SavedTryOnProject): String {
        return project.id
    }
}
