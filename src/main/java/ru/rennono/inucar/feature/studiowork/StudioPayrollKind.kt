package ru.rennono.inucar.feature.studiowork

/** Тип проводки расчета мастера.
 *  deduction и payout вычитаются из расчета. */
enum class StudioPayrollKind(val accrues: Boolean) {
    work(true),
    salary(true),
    manual(true),
    /**
     * False makes signedRubles negative, e.g. rubles 500 gives −500.
     */
    deduction(false),
    payout(false),
}
