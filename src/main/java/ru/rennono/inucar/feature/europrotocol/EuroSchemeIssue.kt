/*
 * Kinds of scheme-generation failure that euroSchemeIssue maps exceptions onto.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroSchemeIssue { SignIn, Limit, Failed, Offline }
