package ru.rennono.inucar.feature.garage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.dossier.ownedDossier

/**
 * «Есть ПТС / СТС» считаются из офлайн-кэша «documents», личного OwnedDossier из кэша
 * «dossier» и кэша сделок «contracts-contracts».
 */
fun LocalRecords.observeGaragePapers(): Flow<GaragePapersRead> =
    combine<List<SyncRecord>, List<SyncRecord>, List<SyncRecord>, GaragePapersRead>(
        observeSection("documents"),
        observe("dossier"),
        observe("contracts-contracts"), // кэш секции «Сделки»
    ) { documents, dossierRecords, contractRecords ->
        val dossier = dossierRecords
            .firstOrNull { it.id == RecordKinds.headerId("dossier") }
            ?.payload
            ?.ownedDossier()
        // dossier stays null when no cached record carries the dossier header id or its payload
        // yields no owned dossier. Contracts count only while an account is set, so cached deals
        // without an account never mark papers as present.
        GaragePapersRead.Read(
            documents = documents,
            ownedDossier = dossier,
            hasContracts = accountId != null && contractRecords.isNotEmpty(),
        )
    }
        // Первое значение при подписке — «Loading», пока кэш не прочитан.
        .onStart { emit(GaragePapersRead.Loading) }
        // Ошибка чтения офлайн-кэша даёт «Unreadable» вместо падения.
        .catch { emit(GaragePapersRead.Unreadable) }
