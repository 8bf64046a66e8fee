/*
 * Lists the three next steps for trial submission work: wait, reschedule or send.
 */
package ru.rennono.inucar.feature.studios

enum class StudioTrialWork { Wait, Reschedule, Send }
