/*
 * Lists the five states a ResultFolder's status can take.
 */
package ru.rennono.inucar.feature.tryon

enum class ResultFolderStatus { Loading, Ready, Empty, Offline, Failed }
