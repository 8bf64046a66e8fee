/*
 * Names the four kinds an OwnershipBill can be classified under.
 */
package ru.rennono.inucar.feature.expenses.ownership

enum class OwnershipBillKind { Insurance, Tax, Service, Tires }
