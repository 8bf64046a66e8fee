/*
 * Runs studio workspace actions on leads, certificates and order inspections against
 * StudioBookStore. Each method runs one store call inside execute, with a string resource for the
 * failure message. The model the store returns is then handed to setCurrent. Most methods pass
 * done to execute, while bookLead calls done itself with the booking. The three inspection methods
 * also call scheduleLinkRefresh after the new model is set.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import java.io.File
import java.time.LocalDate
import ru.rennono.inucar.R

class StudioWorkspaceState(
    val context: Context,
    val storage: StudioBookStore,
) {

    fun bookLead(lead: StudioLead, done: (StudioLeadBooking) -> Unit) =
        execute(R.string.sw_client_save_failed) {
            val name = context.getString(R.string.sw_unnamed_client)
            // The client note is the lead comment resource, formatted with the localized label of
            // the lead's source.
            val note = context.getString(
                R.string.sw_lead_client_comment, context.getString(lead.source.label()),
            )
            // The store returns both the updated model and the booking. The model is set before
            // done runs, so the callback sees the new current state.
            val (model, booked) = storage.bookLead(lead.id, name, note)
            setCurrent(model)
            done(booked)
        }

    fun saveCertificate(certificate: StudioCertificate, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, done = done) {
            setCurrent(storage.saveCertificate(certificate))
        }

    fun removeCertificate(id: String, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, done = done) {
            setCurrent(storage.removeCertificate(id))
        }

    fun redeemCertificate(id: String, day: LocalDate, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, done = done) {
            setCurrent(storage.redeemCertificate(id, day))
        }

    fun restoreCertificate(id: String, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, done = done) {
            setCurrent(storage.restoreCertificate(id))
        }

    /** Правка осмотра заказа функцией [edit]; после сохранения обновляются связи. */
    fun editInspection(
        orderID: String,
        error: Int = R.string.sw_save_error,
        edit: (StudioInspection) -> StudioInspection?,
        done: () -> Unit = {},
    ) = execute(error, done = done) {
        setCurrent(storage.editInspection(orderID, edit))
        scheduleLinkRefresh()
    }

    /** Фото к отметке осмотра. */
    fun addInspectionPhoto(orderID: String, markID: String, photo: File) {
        execute(R.string.sw_act_photo_add_error) {
            try {
                setCurrent(storage.addInspectionPhoto(orderID, markID, photo))
            } finally {
                // Исходный файл фото удаляется и при ошибке.
                photo.delete()
            }
            // This is reached only if the store call and setCurrent did not throw, so a failed
            // photo add still deletes the file but skips the link refresh.
            scheduleLinkRefresh()
        }
    }

    /** Подписание акта осмотра через [StudioBookStore.sign]. */
    fun signInspection(
        order: StudioOrder,
        fingerprint: String,
        intake: StudioIntake,
        names: Map<StudioSignerRole, String>,
        pngs: Map<StudioSignerRole, ByteArray?>,
        done: () -> Unit,
    ) = execute(R.string.sw_act_sign_error, done = done) {
        setCurrent(storage.sign(order.id, fingerprint, names, pngs, intake))
        scheduleLinkRefresh()
    }

}
