/*
 * Enumerates the garage sub-screens as constants of an internal enum, so only this module can
 * refer to them.
 */
package ru.rennono.inucar.ui

/** The garage sub-screens. */
internal enum class GarageRoute {
    /**
     * Declared first, so it has ordinal zero and leads the enum's entries.
     */
    Main,
    Add,
    Edit,
    MarketIdentity,
    Body,
    Handbook,
    Paint,
    Europrotocol,
    EuroprotocolGuide,
    PapersPortrait,
    AddIdentity,
    OwnedCheck,
    PurchaseCheck,
    LegacyReports,
    Documents,
    Journal,
    Fines,
    FutureCar,
    Live,
    CloudResults,
}
