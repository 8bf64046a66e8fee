/*
 * Reports a studios HTTP status code as an IOException whose message names the status.
 */
package ru.rennono.inucar.feature.studios

import java.io.IOException

class StudiosHttpException(val status: Int) : IOException("Studios HTTP $status")
