/*
 * Three possible outcomes of a service camera capture.
 */
package ru.rennono.inucar.feature.service

enum class ServiceCameraResult { Cancelled, Unreadable, Captured }
