/*
 * Five ordered states a policy can be in, ACTIVE through EXPIRED.
 */
package ru.rennono.inucar.feature.papers.documents

enum class PolicyStatus {
    ACTIVE,
    SOON,
    TODAY,
    YESTERDAY,
    EXPIRED
}
