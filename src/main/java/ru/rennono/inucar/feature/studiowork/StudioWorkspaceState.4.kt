/*
 * Applies edits to a studio book through the store and publishes each returned book with
 * setCurrent. Every change runs inside execute, paired with a string resource for its error
 * message. Order edits and signing call scheduleLinkRefresh after the new state is set. A logo
 * change is saved locally first and only then sent to the api, so a failed upload or delete shows
 * a notice while the local save stands.
 */
package ru.rennono.inucar.feature.studiowork

import java.util.concurrent.CancellationException
import ru.rennono.inucar.R

class StudioWorkspaceState(
    val storage: StudioBookStore,
    private val api: StudioOrderLinks,
) {

    fun changeCompanyLogo(logo: StudioLogo?) {

        execute(R.string.sw_company_logo_save_error) {
            setCompanyLogoNotice(null)
            // The base is the open draft if there is one, otherwise the stored company;
            // checkNotNull throws when no book is loaded.
            val base = companyDraft ?: checkNotNull(book).company
            val saved = storage.saveCompanyLogo(base, logo)
            setCurrent(saved)
            val savedCompany = checkNotNull(book).company
            // Keep an unsaved draft, but give it the logo file that was just stored.
            setCompanyDraft(companyDraft?.takeIf { it != base }?.copy(logoFileName = savedCompany.logoFileName))
            try {
                if (logo == null) api.deleteLogo() else api.putLogo(logo)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                setCompanyLogoNotice(
                    if (logo == null) R.string.sw_company_logo_delete_network else R.string.sw_company_logo_upload_network
                )
            }
        }
    }

    fun sign(
        order: StudioOrder,
        fingerprint: String,
        names: Map<StudioSignerRole, String>,
        pngs: Map<StudioSignerRole, ByteArray>,
        done: () -> Unit,
    ) {
        execute(R.string.sw_sign_error) {
            setCurrent(storage.sign(order.id, fingerprint, names, pngs))
            done()
            scheduleLinkRefresh()
        }
    }

    fun fillStarterServices(starter: List<StudioStarterService>, onlyIfEmpty: Boolean, done: (Int) -> Unit = {}) {
        execute(R.string.sw_client_save_failed) {
            // The count from the store is passed on to done, for example to report how many
            // starter services were added.
            val (saved, count) = storage.fillStarterServices(starter, onlyIfEmpty)
            setCurrent(saved)
            done(count)
        }
    }


    fun saveService(service: StudioService, done: () -> Unit) {
        execute(R.string.sw_client_save_failed) {
            setCurrent(storage.saveService(service))
            done()
        }
    }

    fun removeService(id: String, done: () -> Unit) {
        // Here done is given to execute as afterSuccess instead of being called inside the block.
        execute(R.string.sw_client_save_failed, afterSuccess = done) {
            setCurrent(storage.removeService(id))
        }
    }

    fun saveOrderLine(orderID: String, line: StudioOrderLine, done: () -> Unit) {
        execute(R.string.sw_save_error) {
            setCurrent(storage.saveOrderLine(orderID, line))
            done()
            scheduleLinkRefresh()
        }
    }

    fun saveOrderLineWithService(orderID: String, line: StudioOrderLine, serviceID: String, price: Long?, done: () -> Unit) {
        execute(R.string.sw_service_save_error, afterSuccess = done) {
            setCurrent(storage.saveOrderLineWithService(orderID, line, serviceID, price))
            scheduleLinkRefresh()
        }
    }

}
