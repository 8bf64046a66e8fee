/*
 * Signals a rejected frozen PDF; handlers catching IllegalArgumentException also catch it.
 */
package ru.rennono.inucar.data

class InvalidClientDocument : IllegalArgumentException("Invalid frozen PDF")
