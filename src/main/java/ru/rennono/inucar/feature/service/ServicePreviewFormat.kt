/*
 * Declares the closed set of preview format kinds as an enum.
 */
package ru.rennono.inucar.feature.service

enum class ServicePreviewFormat { Image, Pdf, Text, Office, Unsupported }
