package ru.rennono.inucar.feature.garage

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.dossier.objectAt
import ru.rennono.inucar.feature.dossier.textAt

/**
 * Итог чтения офлайн-кэша «documents» + личного OwnedDossier для вычисления
 * «Есть ПТС / СТС».
 */
sealed interface GaragePapersRead {
    /**
     * Emitted first, before combine has read all three caches once. In Read, the owned dossier
     * reaches hasGaragePapers only through its VIN, because hasDossier is always passed as false;
     * an absent dossier gives an empty VIN.
     */
    data object Loading : GaragePapersRead

    /** Личные бумаги/владение не удалось прочитать. */
    data object Unreadable : GaragePapersRead

    /** [hasContracts] — у аккаунта есть сделки (кэш «contracts-contracts» непуст).
     *  Без аккаунта всегда false. */
    data class Read(
        val documents: List<SyncRecord>,
        val ownedDossier: JsonObject?,
        private val hasContracts: Boolean,
    ) : GaragePapersRead {
        /** Шапка кэша «documents»; её meta учитывается в [hasGaragePapers]. */
        val header: SyncRecord? = documents.firstOrNull { it.id == RecordKinds.headerId("documents") }

        /** VIN из личного OwnedDossier; пусто, если его нет. */
        val dossierVin: String = ownedDossier?.textAt("vin").orEmpty()

        /** Есть ли бумаги: по meta шапки, наличию сделок или записям вида, отличного
         *  от «documents». См. [hasGaragePapers]. */
        val hasPapers: Boolean = hasGaragePapers(
            header = header?.payload?.objectAt("meta"),
            hasItems = hasContracts || documents.any { it.kind != "documents" },
            temporarilyLocked = false,
            dossierVin = dossierVin,
        )
    }
}
