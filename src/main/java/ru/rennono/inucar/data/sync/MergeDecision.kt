/*
 * Lists the four outcomes merge returns when reconciling a local record with a remote version.
 */
package ru.rennono.inucar.data.sync

/**
 * Same means no local change, including a remote deletion with no local copy.
 */
enum class MergeDecision { ApplyRemote, DeleteLocal, KeepLocal, Same }
