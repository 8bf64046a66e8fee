package ru.rennono.inucar.papers

import androidx.core.content.FileProvider

/**
 * A new process starts with FileProvider's static cache of roots empty; in one test JVM it keeps the
 * data directories of an earlier test, and sharing a file of this test's cache then fails.
 */
fun freshFileProviders() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
