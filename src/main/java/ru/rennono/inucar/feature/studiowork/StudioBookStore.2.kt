/*
 * Keeps one account's studio book and its attachment files, either through a shared
 * StudioBookRecords backend when LocalRecords is given, or in a local studio.json next to a Files
 * folder. Every change goes through update, which turns the current StudioBookFile and a timestamp
 * into a new StudioBook; the local path does this under a per-directory lock, writes new
 * attachments first, then the book, and then deletes attachments the new book no longer names.
 * Reads and writes join the store's owner check with the caller's isCurrent and check scope around
 * the work. Order-link records live in a separate JSON map under the same lock, and the companion
 * hands out one live store per LocalRecords and generation.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.recordIdFormat
import ru.rennono.inucar.feature.studiowork.settings.installStudioBackup
import ru.rennono.inucar.feature.studiowork.settings.StudioRestoreBundle
import kotlin.text.Charsets

/**
 * Only the account ID's hash reaches the paths, so each account gets its own folder under filesDir
 * and under cacheDir. isOwnerCurrent is joined with every caller's isCurrent by guard.
 */
class StudioBookStore(
    filesDir: File,
    accountID: String,
    records: LocalRecords? = null,
    cacheDir: File = filesDir,
    internal val isOwnerCurrent: () -> Boolean = { true },
) {
    // The folder name is the first 16 characters of sha256Hex(accountID), so the raw account ID
    // never appears in the path and the same account always maps to the same folder.
    private val directory = File(filesDir, "Studio/${sha256Hex(accountID).take(16)}")
    private val file = File(directory, "studio.json")
    private val attachments = File(directory, "Files")
    // The blob cache sits under cacheDir with the same hashed suffix. materializeBlob writes files
    // here named by their hash.
    private val blobCache = File(cacheDir, "StudioRecordFiles/${sha256Hex(accountID).take(16)}")
    private val links = File(directory, "order-links.json")
    // The lock object is looked up by absolute path in a process-wide map. Two stores for the same
    // folder therefore serialize their local reads and writes on one monitor.
    private val lock = locks.getOrPut(directory.absolutePath) { Any() }
    // With LocalRecords, all stores built on the same records instance share one Mutex from the
    // weak map. Without it, each store gets its own Mutex.
    internal val storageSwitch: Mutex = records?.let { local -> synchronized(storageSwitches) { storageSwitches.getOrPut(local) { Mutex() } } } ?: Mutex()
    // The shared backend exists only when records are given. require throws
    // IllegalArgumentException when the records belong to another account, compared ignoring case.
    private val shared = records?.let {
        require(it.accountId.equals(accountID, true))
        val completed = File(directory, "records-migrated")
        // The backend gets a marker file, a reader for the local book (null when no studio.json
        // exists, read under the same lock as local writes), the attachment resolver, and one
        // migration Mutex per folder.
        StudioBookRecords(it, completed, {
            synchronized(lock) { if (file.isFile) readLocal() else null }
        }, ::attachment, migrationLocks.getOrPut(directory.absolutePath) { Mutex() })
    }

    // Uses the shared backend when present, otherwise studio.json under the lock. The scope check
    // runs on both sides of the read, so a caller that stopped being current while the read ran is
    // checked again before the version is returned.
    suspend fun read(isCurrent: () -> Boolean = { true }): StudioBookFile = withContext(Dispatchers.IO) {
        val current = guard(isCurrent)
        requireStudioScope(current)
        val version = shared?.read(current) ?: synchronized(lock) { readLocal() }
        requireStudioScope(current)
        version
    }

    // Without shared records this is flowOf() with no values, so collectors complete at once and
    // receive nothing.
    fun observe(isCurrent: () -> Boolean = { true }): Flow<StudioBookFile> =
        shared?.observe(guard(isCurrent)) ?: flowOf()

    // Same path as read, except the shared backend is asked for a strict read. The local fallback
    // is identical.
    suspend fun readForExport(isCurrent: () -> Boolean): StudioBookFile = withContext(Dispatchers.IO) {
        val current = guard(isCurrent)
        requireStudioScope(current)
        val version = shared?.read(current, strict = true) ?: synchronized(lock) { readLocal() }
        requireStudioScope(current)
        version
    }

    // Returns null without shared records. The local file has no revisions.
    suspend fun prepareStorageCopy(forServer: Boolean, isCurrent: () -> Boolean): StudioBookRevision? = withContext(Dispatchers.IO) {
        shared?.prepareCopy(forServer, guard(isCurrent))
    }

    // Returns false without shared records, so no local revision is ever reported as current.
    suspend fun isCurrentRevision(revision: StudioBookRevision, isCurrent: () -> Boolean): Boolean =
        shared?.isCurrentRevision(revision, guard(isCurrent)) ?: false

    suspend fun restoreRevision(isCurrent: () -> Boolean): StudioBookRevision? = withContext(Dispatchers.IO) {
        shared?.restoreRevision(guard(isCurrent))
    }

    // Restores a backup bundle. With shared records the backend decides. Locally, a bundle that
    // carries a revision is refused by returning false. Otherwise installStudioBackup gets the old
    // book and the attachment resolver, and each write it requests first checks scope and then
    // replaces studio.json atomically. The final result reports whether the caller is still
    // current after the install.
    suspend fun replaceBook(bundle: StudioRestoreBundle, isCurrent: () -> Boolean = { true }): Boolean = withContext(Dispatchers.IO) {
        val current = guard(isCurrent)
        requireStudioScope(current)
        shared?.replaceBook(bundle, current) ?: synchronized(lock) {
            if (bundle.revision != null) return@withContext false
            val old = readLocal()
            installStudioBackup(bundle, old, ::attachment) { next ->
                requireStudioScope(current)
                atomicWrite(file, next)
            }
            current()
        }
    }

    // Locally, returns the named file only if it exists as a regular file. With shared records,
    // the name is mapped to a hash through version.files; an unknown name gives null, and the blob
    // read by that hash is written into the cache.
    suspend fun resolveAttachment(version: StudioBookFile, name: String): File? {
        requireStudioScope(isOwnerCurrent)
        val local = shared ?: return attachment(name)?.takeIf(File::isFile)
        val sha = version.files[name] ?: return null
        return withContext(Dispatchers.IO) { materializeBlob(sha, local.readBlob(sha)) }
    }

    // A null name emits one null. The local path emits a single snapshot of the file and does not
    // react to later changes. The shared path maps each blob emission to a cached file, or null
    // when the name has no hash in this version.
    fun observeAttachment(version: StudioBookFile?, name: String?): Flow<File?> {
        if (name == null) return flowOf(null)
        if (shared == null) return flowOf(attachment(name)?.takeIf(File::isFile))
        val sha = version?.files?.get(name) ?: return flowOf(null)
        return shared.observeBlob(sha).map { bytes -> materializeBlob(sha, bytes) }
    }

    // Reuses the cached file only when both its length and its SHA-256 match. For example, a
    // cached file of 2048 bytes with a different hash is rewritten. A null blob gives null without
    // touching the cache.
    internal fun materializeBlob(sha: String, bytes: ByteArray?): File? {
        if (bytes == null) return null
        val target = File(blobCache, sha)
        if (target.isFile && target.length() == bytes.size.toLong() && sha256(target.readBytes()) == sha) return target
        atomicWrite(target, bytes)
        return target
    }

    // Number and export time always come from the stored order; a new order gets
    // version.nextOrderNumber. Whatever the caller sends for these two fields is replaced.
    suspend fun saveOrder(order: StudioOrder): StudioBookFile = update { version, now ->
        val old = version.book.order(order.id)
        // Counts as the same contact only when the stored order has the same client and the same
        // car, ignoring case. Two null car IDs also compare equal here.
        val sameContact = old != null && old.clientID.equals(order.clientID, true) && old.carID.equals(order.carID, true)
        // The client must exist. The car must be absent, belong to that client, or be unchanged
        // from the stored order. A car that cannot be found makes the last check false, so it only
        // passes through sameContact.
        val validSubject = version.book.client(order.clientID) != null && (sameContact || order.carID == null || version.book.car(order.carID)?.clientID.equals(order.clientID, true))
        if (!validSubject) throw StudioWriteException()
        // For example, an order saved as issued for the first time gets today's day. Saving it
        // again as issued keeps that first day. Any other status clears the day.
        val issued = when {
            order.status != StudioOrderStatus.issued -> null
            old?.status == StudioOrderStatus.issued -> old.issuedOn
            else -> studioDay(now)
        }
        version.book.copy(orders = version.book.orders.replacing(order.copy(number = old?.number ?: version.nextOrderNumber, naryadExportedAt = old?.naryadExportedAt, issuedOn = issued)) { row -> row.id })
    }

    suspend fun changeOrderStage(orderID: String, from: StudioOrderStatus, to: StudioOrderStatus): StudioBookFile =
        update { version, now -> studioBookWithOrderStage(version.book, orderID, from, to, now) }

    // Upserts by ID with no checks, so a client with an unknown ID is added.
    suspend fun saveClient(client: StudioClient): StudioBookFile = update { version, _ ->
        version.book.copy(clients = version.book.clients.replacing(client) { row -> row.id })
    }

    // A new photo gets a fresh studioID().jpg name. Without a photo, the car keeps whatever
    // photoFileName the caller passes, including null. Photo reads and attachment writes both fail
    // as StudioCarPhotoWriteException.
    suspend fun saveCar(car: StudioCar, photo: File? = null): StudioBookFile {
        val fileName = if (photo != null) "${studioID()}.jpg" else car.photoFileName
        val files = photo?.let { mapOf(checkNotNull(fileName) to readCarPhoto(it)) }.orEmpty()
        return update(files, attachmentFailure = ::StudioCarPhotoWriteException) { version, _ ->
            if (version.book.client(car.clientID) == null) throw StudioWriteException()
            version.book.copy(cars = version.book.cars.replacing(car.copy(photoFileName = fileName)) { row -> row.id })
        }
    }

    // Saves an AI look image for a car and then proves the stored bytes equal the input. Retrying
    // with an existing resultId for the same car leaves the book unchanged.
    suspend fun saveCarLook(
        carId: String,
        resultId: String,
        image: ByteArray,
        isCurrent: () -> Boolean = { true },
    ): StudioBookFile {
        // resultId must match recordIdFormat once lowercased, and it is stored lowercased.
        if (!recordIdFormat.matches(resultId.lowercase())) throw StudioWriteException()
        val size = image.size
        // Accepts 1 to 41,943,040 bytes (40 MiB). An empty image is refused.
        if (size !in 1..40 * 1024 * 1024) throw StudioWriteException()
        // The extension comes from the sniffed content type, not from any name. Only JPEG and PNG
        // are accepted.
        val extension = when (blobMime(image)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            else -> throw StudioWriteException()
        }
        val fileName = "${studioID()}.$extension"
        val saved = update(mapOf(fileName to image), isCurrent = isCurrent) { version, now ->
            val car = version.book.car(carId) ?: throw StudioWriteException()
            // An existing look with this ID returns the book unchanged when it is for the same
            // car, and fails when it is for another car.
            version.book.looks.firstOrNull { it.id.equals(resultId, true) }?.let {
                if (!it.carID.equals(carId, true)) throw StudioWriteException()
                return@update version.book
            }
            // An ID held by an unreadable look is treated as taken, so it cannot be reused as a
            // new look.
            if (version.unreadableObjects("looks").any { unreadable ->
                    unreadable.references("id", resultId)
                }) {
                throw StudioWriteException()
            }
            version.book.copy(
                looks = version.book.looks + StudioLook(
                    id = resultId.lowercase(),
                    carID = car.id,
                    createdAt = now,
                    imageFileName = fileName,
                ),
            )
        }
        // When the look already existed, the check below reads that look's stored image. A retry
        // with different bytes then fails the comparison.
        val look = saved.book.looks.singleOrNull { it.id.equals(resultId, true) }
            ?: throw StudioWriteException()
        val current = guard(isCurrent)
        requireStudioScope(current)
        val expected = sha256(image)
        // With shared records, the stored hash must equal sha256(image) before the blob is read.
        // Otherwise bytes stays null and the call fails.
        val bytes = if (shared != null) {
            saved.files[look.imageFileName]
                ?.takeIf { it == expected }
                ?.let { shared.readBlob(it) }
        } else {
            withContext(Dispatchers.IO) { attachment(look.imageFileName)?.let(::readStudioAttachment) }
        }
        // A missing blob or file, or any byte difference, fails the call even though the book may
        // already hold the look.
        if (bytes?.contentEquals(image) != true) throw StudioWriteException()
        requireStudioScope(current)
        return saved
    }

    // Any failure while reading, including the size check, is rethrown as
    // StudioCarPhotoWriteException.
    private suspend fun readCarPhoto(photo: File): ByteArray = withContext(Dispatchers.IO) {
        try {
            readStudioPhoto(photo)
        } catch (failure: Exception) {
            throw StudioCarPhotoWriteException(failure)
        }
    }

    // Accepts 1 to 8,388,608 bytes (8 MiB). A missing file has length 0, so it fails the require
    // with IllegalArgumentException.
    internal fun readStudioPhoto(photo: File): ByteArray {
        require(photo.length() in 1..(8 * 1024 * 1024).toLong())
        return photo.readBytes()
    }

    // Refused when the stored book marks the company as read-only. The whole company value is
    // replaced.
    suspend fun saveCompany(company: StudioCompany): StudioBookFile = update { version, _ ->
        if (version.companyReadOnly) throw StudioWriteException()
        version.book.copy(company = company)
    }

    // A null logo clears logoFileName and writes no file. The old logo file is then removed by
    // update's cleanup once nothing names it.
    suspend fun saveCompanyLogo(company: StudioCompany, logo: StudioLogo?): StudioBookFile {
        val fileName = logo?.let { "${studioID()}.${it.type.extension}" }
        val files = logo?.let { mapOf(checkNotNull(fileName) to it.bytes) }.orEmpty()
        return update(files, attachmentFailure = { it }) { version, _ ->
            if (version.companyReadOnly) throw StudioWriteException()
            version.book.copy(company = company.copy(logoFileName = fileName))
        }
    }

    suspend fun removeClient(id: String): StudioBookFile = removeContact(clientID = id)
    suspend fun removeCar(id: String): StudioBookFile = removeContact(carID = id)

    // Exactly one of the two IDs is expected. Removing a client also removes all of its cars and
    // their looks. Removing a car removes the car and its looks.
    private suspend fun removeContact(clientID: String? = null, carID: String? = null): StudioBookFile = update { version, _ ->
        val book = version.book
        // An unknown ID fails with StudioWriteException, not StudioRemovalBlocked.
        if ((clientID != null && book.client(clientID) == null) || (carID != null && book.car(carID) == null)) {
            throw StudioWriteException()
        }
        // Car IDs are lowercased into removedIDs, so every later match against them is
        // case-insensitive.
        val removedCars = book.cars.filter { it.clientID.equals(clientID, true) || it.id.equals(carID, true) }
        val removedIDs = removedCars.map { it.id.lowercase() }.toSet()
        val unreadableOrders = version.unreadableObjects("orders")
        // Unreadable orders count too, so an order that could not be parsed still blocks removing
        // the client or car it names.
        val unreadableSubjectReferences =
            unreadableOrders.any { clientID != null && it.references("clientID", clientID) || it.referencesCar(removedIDs) }
        // Blocked by any order for the client or for a removed car, by unreadable looks on removed
        // cars, or by unreadable cars of the client. Readable looks do not block; they are removed
        // along with their cars.
        val blocked = unreadableSubjectReferences || book.orders.any { order ->
            order.clientID.equals(clientID, true) || order.carID?.lowercase() in removedIDs
        } || version.unreadableObjects("looks").any { it.referencesCar(removedIDs) } ||
            clientID != null && version.unreadableObjects("cars").any { unreadable ->
                unreadable.references("clientID", clientID)
            }
        if (blocked) throw StudioRemovalBlocked()
        book.copy(
            clients = book.clients.filter { !it.id.equals(clientID, true) },
            cars = book.cars - removedCars.toSet(),
            looks = book.looks - book.looks.filter { it.carID.lowercase() in removedIDs }.toSet(),
        )
    }

    suspend fun saveService(service: StudioService): StudioBookFile = update { version, _ ->
        version.bookWithService(service)
    }

    // The name is trimmed and must not be blank. An ID held by an unreadable service is refused,
    // so a parsed entry never overwrites one that could not be read.
    private fun StudioBookFile.bookWithService(service: StudioService): StudioBook {
        val name = service.name.trim()
        if (
            name.isEmpty() ||
            service.id.lowercase() in unreadableIds("services")
        ) throw StudioWriteException()
        return book.copy(
            services = book.services.replacing(service.copy(name = name)) { it.id },
        )
    }

    // Removes by ID with no check that the service exists and no check of order lines that point
    // to it.
    suspend fun removeService(id: String): StudioBookFile = update { version, _ ->
        version.book.copy(services = version.book.services.removing(id) { it.id })
    }

    // Returns the book and the number of services added. added is set inside the transform because
    // update returns only the file.
    suspend fun fillStarterServices(
        starter: List<StudioStarterService>,
        onlyIfEmpty: Boolean,
    ): Pair<StudioBookFile, Int> {
        var added = 0
        val file = update { version, _ ->
            if (onlyIfEmpty && (version.book.services.isNotEmpty() || version.unreadable["services"]?.isNotEmpty() == true)) {
                return@update version.book
            }
            // Each missing starter service gets a fresh ID. If none are missing, the unchanged
            // book is returned and update writes nothing.
            val missing = studioMissingServices(starter, version.book.services, version.unreadableServiceNames)
                .map { StudioService(id = studioID(), group = it.group, name = it.name) }
            added = missing.size
            if (missing.isEmpty()) version.book else version.book.copy(services = version.book.services + missing)
        }
        return file to added
    }

    suspend fun saveOrderLine(orderID: String, line: StudioOrderLine): StudioBookFile = update { version, _ ->
        version.book.bookWithOrderLine(orderID, line)
    }

    // Upserts a service in group other with the line's trimmed name and the given price. The line
    // is then linked to that service ID and name, all in one change.
    suspend fun saveOrderLineWithService(
        orderID: String,
        line: StudioOrderLine,
        serviceID: String,
        price: Long?,
    ): StudioBookFile = update { version, _ ->
        val service = StudioService(serviceID, StudioServiceGroup.other, line.name.trim(), price)
        // bookWithService runs first, so a blank name or a reserved service ID fails before any
        // line is touched.
        val withService = version.bookWithService(service)
        withService.bookWithOrderLine(orderID, line.copy(serviceID = service.id, name = service.name))
    }

    // Fails when the order is missing. The line is upserted by ID.
    private fun StudioBook.bookWithOrderLine(orderID: String, line: StudioOrderLine): StudioBook {
        val order = order(orderID) ?: throw StudioWriteException()
        val lines = order.lines.replacing(line) { row -> row.id }
        return copy(orders = orders.replacing(order.copy(
            lines = lines,
            discountRubles = order.discountRubles.coerceAtMost(lines.sumOf { it.amount }),
        )) { row -> row.id })
    }

    // Adds only defaults whose IDs appear neither among readable articles nor among unreadable
    // ones. Existing articles are left as they are.
    suspend fun ensureArticles(defaults: List<StudioArticle>): StudioBookFile = update { version, _ ->
        val existing = (version.book.articles.map { it.id.lowercase() }.toSet()) +
            version.unreadableIds("articles")
        version.book.copy(articles = version.book.articles + defaults.filter { it.id.lowercase() !in existing })
    }

    suspend fun saveArticle(article: StudioArticle): StudioBookFile = update { version, _ ->
        val name = article.name.trim()
        if (name.isEmpty() || article.id.lowercase() in version.unreadableIds("articles")) throw StudioWriteException()
        val old = version.book.articles.firstOrNull { it.id.equals(article.id, true) }
        // For an existing article only the trimmed name changes; every other field keeps its
        // stored value. A new article is stored as given, with its name trimmed.
        version.book.copy(articles = version.book.articles.replacing((old ?: article).copy(name = name)) { it.id })
    }

    suspend fun archiveArticle(id: String): StudioBookFile = update { version, _ ->
        val old = version.book.articles.firstOrNull { it.id.equals(id, true) } ?: throw StudioWriteException()
        version.book.copy(articles = version.book.articles.replacing(old.copy(isArchived = true)) { it.id })
    }

    suspend fun saveStaff(member: StudioStaff): StudioBookFile = update { version, _ ->
        val name = member.name.trim()
        // Blank names and IDs held by unreadable staff entries are refused.
        if (name.isEmpty() || member.id.lowercase() in version.unreadableIds("staff")) throw StudioWriteException()
        val old = version.book.staffMember(member.id)
        version.book.copy(staff = version.book.staff.replacing(member.copy(
            name = name,
            phone = member.phone.trim(),
            position = member.position.trim(),
            isFired = old?.isFired ?: false,
        )) { it.id })
    }

    // Firing sets the salary's end month to the given month, and rehiring clears it. A member
    // without a salary keeps null.
    suspend fun setStaffFired(id: String, fired: Boolean, month: YearMonth): StudioBookFile = update { version, _ ->
        val staff = version.book.staffMember(id) ?: throw StudioWriteException()
        version.book.copy(staff = version.book.staff.replacing(staff.copy(
            isFired = fired,
            salary = staff.salary?.copy(endMonth = if (fired) month else null),
        )) { it.id })
    }

    // Accruals are append-only. Staff must exist, the amount must be positive, and the ID must be
    // unused among readable and unreadable accruals.
    suspend fun addAccrual(accrual: StudioAccrual): StudioBookFile = update { version, _ ->
        if (version.book.staffMember(accrual.staffID) == null || accrual.amountRubles <= 0) {
            throw StudioWriteException()
        }
        if (
            version.book.accruals.any { it.id.equals(accrual.id, true) } ||
            accrual.id.lowercase() in version.unreadableIds("accruals")
        ) throw StudioWriteException()
        version.book.copy(accruals = version.book.accruals + accrual)
    }

    suspend fun removeAccrual(id: String): StudioBookFile = update { version, _ ->
        version.book.copy(accruals = version.book.accruals.removing(id) { it.id })
    }

    // The month must fall within the salary's start month and its end month, when there is one.
    // distinct keeps a repeated skip from adding the month twice.
    suspend fun skipStaffSalary(staffID: String, month: YearMonth): StudioBookFile = update { version, _ ->
        val staff = version.book.staffMember(staffID) ?: throw StudioWriteException()
        val salary = staff.salary ?: throw StudioWriteException()
        if (
            month < salary.startMonth ||
            salary.endMonth?.let { month > it } == true
        ) throw StudioWriteException()
        version.book.copy(staff = version.book.staff.replacing(staff.copy(
            salary = salary.copy(skippedMonths = (salary.skippedMonths + month).distinct()),
        )) { it.id })
    }

    // Adds the given accounts and articles whose IDs are not yet used, counting unreadable ones,
    // then posts due recurring expenses against the result.
    suspend fun prepareFinance(accounts: List<StudioMoneyAccount>, articles: List<StudioArticle>): StudioBookFile = update { version, now ->
        val accountIDs = (version.book.accounts.map { it.id.lowercase() }.toSet()) +
            version.unreadableIds("accounts")
        val articleIDs = (version.book.articles.map { it.id.lowercase() }.toSet()) +
            version.unreadableIds("articles")
        postRecurring(
            version.book.copy(
                articles = version.book.articles + articles.filter { it.id.lowercase() !in articleIDs },
                accounts = version.book.accounts + accounts.filter { it.id.lowercase() !in accountIDs },
            ),
            reservedIds = version.unreadableIds("operations"),
            now = now,
        )
    }

    // Refused when the operation is invalid for the book or its ID is already used, whether
    // readable or unreadable.
    suspend fun addOperation(operation: StudioMoneyOperation): StudioBookFile = update { version, _ ->
        if (
            !studioValidOperation(version.book, operation) ||
            operation.id.lowercase() in version.unreadableIds("operations") ||
            version.book.operations.any { it.id.equals(operation.id, true) } ||
            // Доход по заказу этим путём не записывается.
            operation.kind == StudioOperationKind.income && operation.orderID != null
        ) throw StudioWriteException()
        val book = version.book
        book.copy(operations = book.operations + operation)
    }

    // Выплата зарплаты одной операцией расхода по статье «Зарплата». Повтор с тем же
    // id и теми же полями ничего не меняет; другая операция с этим id — ошибка.
    suspend fun recordStaffPayout(
        id: String,
        staffID: String,
        amount: Long,
        accountID: String,
        day: LocalDate,
        comment: String,
        defaultComment: String,
    ): StudioBookFile = update { version, now ->
        val book = version.book
        // Reusing the stored createdAt lets an identical retry compare equal to the stored
        // operation. The article is always the stable salary article, and a blank comment becomes
        // defaultComment.
        val staff = book.staffMember(staffID) ?: throw StudioWriteException()
        val existing = book.operations.firstOrNull { it.id.equals(id, true) }
        val operation = StudioMoneyOperation(
            id = id,
            createdAt = existing?.createdAt ?: now,
            day = day,
            kind = StudioOperationKind.expense,
            amountRubles = amount,
            accountID = accountID,
            articleID = studioStableId("article:salary"),
            comment = comment.trim().ifEmpty { defaultComment },
            staffID = staff.id,
        )
        // Branch order matters: an equal stored operation returns the book unchanged; any other
        // stored operation with this ID fails; only then are reservation, validity and a visible
        // (not hidden) account checked.
        when {
            existing == operation -> book
            existing != null -> throw StudioWriteException()
            id.lowercase() in version.unreadableIds("operations") ||
                !studioValidOperation(book, operation) ||
                book.accounts.none { it.id.equals(accountID, true) && !it.isHidden } ->
                throw StudioWriteException()
            else -> book.copy(operations = book.operations + operation)
        }
    }

    // Only the day and the amount change. Order payments are refused, and the amount must be 1 to
    // 999,999,999 rubles.
    suspend fun editOperation(
        id: String,
        amount: Long,
        day: LocalDate,
    ): StudioBookFile = update { version, _ ->
        val book = version.book
        val old = book.operations.firstOrNull { it.id.equals(id, true) }
            ?: throw StudioWriteException()
        if (
            old.isOrderPayment ||
            amount !in 1..999_999_999L
        ) throw StudioWriteException()
        book.copy(operations = book.operations.replacing(old.copy(day = day, amountRubles = amount)) { it.id })
    }

    suspend fun removeOperation(id: String): StudioBookFile = update { version, _ ->
        val book = version.book
        // Order payments cannot be removed here.
        val operation = book.operations.firstOrNull { it.id.equals(id, true) } ?: throw StudioWriteException()
        if (operation.isOrderPayment) throw StudioWriteException()
        // Удаление автоматически проведённого месяца рекуррентного расхода —
        // явное решение «этот месяц не нужен»: фиксируем его пропуском правила,
        // иначе автопроведение воскресит операцию при следующем пересчёте.
        val month = operation.recurringMonth
        book.copy(
            operations = book.operations.removing(id) { it.id },
            recurring = book.recurring.map { rule ->
                if (month != null && rule.id.equals(operation.recurringID, true) && month !in rule.skippedMonths) {
                    rule.copy(skippedMonths = rule.skippedMonths + month)
                } else rule
            },
        )
    }

    // Validates the rule, merges it with the stored one and the existing operations as of today,
    // then posts what is due.
    suspend fun saveRecurring(rule: StudioRecurringExpense): StudioBookFile = update { version, now ->
        val name = rule.name.trim()
        if (
            name.isEmpty() ||
            rule.dayOfMonth !in 1..28 ||
            rule.amountRubles !in 1..999_999_999L ||
            rule.id.lowercase() in version.unreadableIds("recurring") ||
            version.book.accounts.none { it.id.equals(rule.accountID, true) } ||
            version.book.articles.none { it.id.equals(rule.articleID, true) && it.kind == StudioArticleKind.expense }
        ) throw StudioWriteException()
        val old = version.book.recurring.firstOrNull { it.id.equals(rule.id, true) }
        val recurring = version.book.copy(recurring = version.book.recurring.replacing(
            studioMergeRecurring(old, rule.copy(name = name), version.book.operations, studioDay(now))
        ) { row -> row.id })
        postRecurring(recurring, version.unreadableIds("operations"), now)
    }

    // Removes only the rule. Operations it already posted stay.
    suspend fun removeRecurring(id: String): StudioBookFile = update { version, _ ->
        version.book.copy(recurring = version.book.recurring.removing(id) { it.id })
    }

    // Проводит наступившие платежи по рекуррентным расходам, кроме зарезервированных id.
    private fun postRecurring(book: StudioBook, reservedIds: Set<String>, now: Instant): StudioBook {
        // Operations of skipped months are purged first, so due posting sees the cleaned book. Due
        // payments whose IDs are reserved by unreadable operations, or that fail validation, are
        // dropped.
        val purged = studioPurgeSkippedRecurringOperations(book)
        val due = studioRecurringDue(purged, studioDay(now), now)
            .filter { it.id.lowercase() !in reservedIds && studioValidOperation(purged, it) }
        return purged.copy(operations = purged.operations + due)
    }

    suspend fun saveLead(lead: StudioLead): StudioBookFile = update { version, _ ->
        val clean = lead.normalized()
        // The lead is normalized before the checks, and the normalized form is what gets stored.
        if (!clean.valid || clean.id.lowercase() in version.unreadableIds("leads")) throw StudioWriteException()
        version.book.copy(leads = version.book.leads.replacing(clean) { it.id })
    }

    suspend fun removeLead(id: String): StudioBookFile = update { version, _ ->
        version.book.copy(leads = version.book.leads.removing(id) { it.id })
    }

    // Бронирование по лиду одним изменением книги; потерянный лид не бронируется.
    suspend fun bookLead(
        id: String,
        unnamed: String,
        defaultComment: String,
    ): Pair<StudioBookFile, StudioLeadBooking> {
        // outcome is captured from the transform because update returns only the file.
        // checkNotNull turns a missing value into IllegalStateException.
        var outcome: StudioLeadBooking? = null
        val file = update { version, now ->
            val lead = version.book.leads.firstOrNull { it.id.equals(id, true) }
                ?: throw StudioWriteException()
            // A lost lead cannot be booked.
            if (lead.stage == StudioLeadStage.lost) throw StudioWriteException()
            val (book, booking) = studioBookLead(version.book, lead, unnamed, defaultComment, now)
            outcome = booking
            book
        }
        return file to checkNotNull(outcome)
    }

    // Amount must be positive and the ID unused among unreadable certificates.
    suspend fun saveCertificate(draft: StudioCertificate): StudioBookFile = update { version, _ ->
        if (draft.amountRubles <= 0 || draft.id.lowercase() in version.unreadableIds("certificates")) throw StudioWriteException()
        val old = version.book.certificates.firstOrNull { it.id.equals(draft.id, true) }
        // Only services certificates keep items: names are trimmed, blank rows dropped, quantity
        // raised to at least 1 and a price, when given, to at least 0. For example, items " " and
        // "Polish" with quantity 0 become one item "Polish" with quantity 1. Other kinds store no
        // items.
        val items = if (draft.kind == StudioCertificateKind.services) {
            draft.items.mapNotNull { row ->
                val itemName = row.name.trim()
                if (itemName.isEmpty()) null
                else row.copy(name = itemName, qty = row.qty.coerceAtLeast(1), priceRubles = row.priceRubles?.coerceAtLeast(0))
            }
        } else emptyList()
        // A services certificate with no remaining items is refused.
        if (draft.kind == StudioCertificateKind.services && items.isEmpty()) throw StudioWriteException()
        // Number, creation time, status and redemption day come from the stored certificate, so
        // editing cannot redeem or restore one. A new certificate starts active with the next
        // number.
        val certificate = draft.copy(
            number = old?.number ?: version.nextCertificateNumber,
            createdAt = old?.createdAt ?: draft.createdAt,
            holderName = draft.holderName.trim(),
            holderPhone = draft.holderPhone.trim(),
            status = old?.status ?: StudioCertificateStatus.active,
            redeemedOn = old?.redeemedOn,
            items = items,
        )
        version.book.copy(certificates = version.book.certificates.replacing(certificate) { it.id })
    }

    suspend fun removeCertificate(id: String): StudioBookFile = update { version, _ ->
        version.book.copy(certificates = version.book.certificates.removing(id) { it.id })
    }

    // The certificate must be usable on the given day. It then becomes redeemed on that day.
    suspend fun redeemCertificate(id: String, day: LocalDate): StudioBookFile = update { version, _ ->
        val old = version.book.certificates.firstOrNull { it.id.equals(id, true) } ?: throw StudioWriteException()
        if (!old.usable(day)) throw StudioWriteException()
        version.book.copy(certificates = version.book.certificates.replacing(old.copy(
            status = StudioCertificateStatus.redeemed,
            redeemedOn = day,
        )) { it.id })
    }

    // Makes the certificate active again and clears the redemption day, with no check of its
    // current status.
    suspend fun restoreCertificate(id: String): StudioBookFile = update { version, _ ->
        val old = version.book.certificates.firstOrNull { it.id.equals(id, true) } ?: throw StudioWriteException()
        version.book.copy(certificates = version.book.certificates.replacing(old.copy(status = StudioCertificateStatus.active, redeemedOn = null)) { it.id })
    }

    // Stores the write timestamp as the export time. saveOrder later keeps this value.
    suspend fun markExported(orderID: String): StudioBookFile = update { version, now ->
        val order = version.book.order(orderID) ?: throw StudioWriteException()
        version.book.copy(orders = version.book.orders.replacing(order.copy(naryadExportedAt = now)) { it.id })
    }

    // The caller's edit runs inside the transform, on the stored inspection or a blank one.
    suspend fun editInspection(
        orderID: String,
        edit: (StudioInspection) -> StudioInspection,
    ): StudioBookFile = update { version, now ->
        val inspection = edit(version.inspectionForEdit(orderID, now))
        version.book.replaceInspection(inspection)
    }

    suspend fun addInspectionPhoto(
        orderID: String,
        markId: String,
        photo: File,
    ): StudioBookFile {
        // The photo is read before update, so a size failure surfaces as IllegalArgumentException
        // without touching the book.
        val fileName = "${studioID()}.jpg"
        val files = withContext(Dispatchers.IO) { mapOf(fileName to readStudioPhoto(photo)) }
        val record = StudioMarkPhoto(studioID(), fileName)
        return update(files) { version, now ->
            val inspection = version.inspectionForEdit(orderID, now).updateMark(markId) { mark ->
                if (mark.photos.size >= 6) throw StudioWriteException()
                mark.copy(photos = mark.photos + record)
            }
            version.book.replaceInspection(inspection)
        }
    }

    // Refuses a missing order, an inspection that could not be read, and a book format above 1.
    // Otherwise returns the stored inspection or a blank one stamped now.
    private fun StudioBookFile.inspectionForEdit(orderID: String, now: Instant): StudioInspection {
        if (
            book.order(orderID) == null ||
            hasUnreadableInspection(studioInspectionID(orderID)) ||
            book.formatVersion > 1
        ) throw StudioWriteException()
        return book.inspection(orderID) ?: StudioInspection.blank(orderID, now)
    }

    private fun StudioBook.replaceInspection(inspection: StudioInspection): StudioBook =
        copy(inspections = inspections.replacing(inspection) { it.id })

    // Signs either the work order (naryad, when intake is null) or the inspection. Every signer
    // role must supply a PNG and a name, and the fingerprint must match the document as it is now.
    // The document's previous signatures are replaced.
    suspend fun sign(
        orderID: String,
        fingerprint: String,
        names: Map<StudioSignerRole, String>,
        pngs: Map<StudioSignerRole, ByteArray?>,
        intake: StudioIntake? = null,
    ): StudioBookFile {
        // One fresh file name per role. Any role with a missing or empty PNG fails before anything
        // is written.
        val fileNames = StudioSignerRole.entries.associateWith { "${studioID()}.png" }
        val files = fileNames.mapNotNull { (role, file) -> pngs[role]?.takeIf(ByteArray::isNotEmpty)?.let { file to it } }.toMap()
        if (files.size != fileNames.size) throw StudioWriteException()
        return update(files) { version, now ->
            val order = version.book.order(orderID) ?: throw StudioWriteException()
            val kind = if (intake == null) StudioDocumentKind.naryad else StudioDocumentKind.inspection
            // A work order that already has a client-app signature cannot be signed on this path.
            if (kind == StudioDocumentKind.naryad && version.book.clientAppSignature(order) != null) {
                throw StudioWriteException()
            }
            val inspection = intake?.let {
                version.inspectionForEdit(orderID, now).copy(intake = it)
            }
            // An inspection is fingerprinted with the new intake applied, so the fingerprint must
            // match that updated content.
            val current = inspection?.let(::inspectionFingerprint) ?: naryadFingerprint(order, version.book)
            if (fingerprint != current) throw StudioWriteException()
            val signatures = fileNames.map { (role, file) ->
                val signer = names[role]?.trim() ?: throw StudioWriteException()
                StudioSignature(
                    id = signatureID(orderID, role, kind),
                    orderID = orderID,
                    document = kind,
                    role = role,
                    signerName = signer,
                    imageFileName = file,
                    signedAt = now,
                    documentFingerprint = fingerprint,
                )
            }
            val withDocument = inspection?.let { version.book.replaceInspection(it) } ?: version.book
            val old = inspection?.let(withDocument::inspectionSignatures) ?: withDocument.naryadSignatures(order)
            // Removes the document's old signatures and adds the new ones. With an inspection, the
            // edited inspection is saved in the same change.
            withDocument.copy(signatures = withDocument.signatures - old.toSet() + signatures)
        }
    }

    // Adds the studio's signature to the work order. A blank name or an empty PNG fails before any
    // write.
    @Throws(StudioSignFailure::class)
    suspend fun saveStudioProof(
        orderId: String,
        shown: StudioNaryadEdition,
        name: String,
        png: ByteArray,
    ): StudioBookFile {
        val signer = studioSignerName(name) ?: throw StudioSignFailure("not_saved")
        if (png.isEmpty()) throw StudioSignFailure("not_saved")
        val file = "${studioID()}.png"
        return update(mapOf(file to png)) { version, now ->
            val order = version.book.order(orderId) ?: throw StudioSignEditChanged()
            // The work order must still match the edition that was shown. Otherwise
            // StudioSignEditChanged is thrown, the same as for a missing order.
            if (studioNaryadEdition(order, version.book) != shown) throw StudioSignEditChanged()
            if (version.book.company.name.isBlank()) throw StudioSignFailure("company_incomplete")
            // Refused only when a client-app signature exists and the signature state is Signed.
            if (
                version.book.clientAppSignature(order) != null &&
                version.book.signatureState(order) == StudioSignatureState.Signed
            ) throw StudioSignAlreadySigned()
            // The signature ID is built from the order and role, so signing again replaces the
            // previous studio signature.
            version.book.copy(
                signatures = version.book.signatures.replacing(StudioSignature(
                    id = signatureID(orderId, StudioSignerRole.studio),
                    orderID = orderId,
                    role = StudioSignerRole.studio,
                    signerName = signer,
                    imageFileName = file,
                    signedAt = now,
                    documentFingerprint = shown.fingerprint,
                    printFingerprint = shown.printFingerprint,
                )) { it.id },
            )
        }
    }

    // Accepts only a single path segment: blank names, "." and "..", and any / or \ give null, so
    // every result lies directly in the Files folder.
    fun attachment(name: String): File? = name.takeIf(String::isNotBlank)
        ?.takeIf { it != "." && it != ".." && !it.contains('/') && !it.contains('\\') }
        ?.let { File(attachments, it) }

    // Reads the link map under the book lock, with scope checks before and after.
    suspend fun readLinks(): Map<String, StudioOrderLinkRecord> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            requireStudioScope(isOwnerCurrent)
            val rows = readLinksLocal()
            requireStudioScope(isOwnerCurrent)
            rows
        }
    }

    suspend fun markLinkForRevocation(orderID: String): Map<String, StudioOrderLinkRecord> =
        rememberLink(orderID, StudioOrderLinkRecord(pendingRevocation = true))

    // Keys are lowercased. A null link removes the entry. The whole map is rewritten atomically
    // and returned. For example, "ABC" then "abc" update the same entry.
    suspend fun rememberLink(
        orderID: String,
        link: StudioOrderLinkRecord?,
    ): Map<String, StudioOrderLinkRecord> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            requireStudioScope(isOwnerCurrent)
            val rows = readLinksLocal().toMutableMap()
            val id = orderID.lowercase()
            if (link == null) rows.remove(id) else rows[id] = link
            requireStudioScope(isOwnerCurrent)
            atomicWrite(links, studioJson.encodeToString(MapSerializer(String.serializer(), StudioOrderLinkRecord.serializer()), rows).toByteArray(Charsets.UTF_8))
            rows
        }
    }

    // A missing file gives an empty map. A file that cannot be decoded fails the decoding, with no
    // wrapping in IOException.
    private fun readLinksLocal(): Map<String, StudioOrderLinkRecord> = if (!links.exists()) emptyMap() else {
        studioJson.decodeFromString(MapSerializer(String.serializer(), StudioOrderLinkRecord.serializer()), links.readText())
    }

    // The lambda re-reads both checks each time it is called, so a later check sees ownership and
    // caller state as they are then.
    private fun guard(isCurrent: () -> Boolean): () -> Boolean = {
        isOwnerCurrent() && isCurrent()
    }

    // Runs one change. With shared records, a non-null result from their edit is returned; a null
    // result falls through to the local path. Locally the whole change runs under the folder lock.
    private suspend fun update(
        files: Map<String, ByteArray> = emptyMap(),
        attachmentFailure: (IOException) -> IOException = { it },
        isCurrent: () -> Boolean = { true },
        transform: (StudioBookFile, Instant) -> StudioBook,
    ): StudioBookFile = withContext(Dispatchers.IO) {
        val current = guard(isCurrent)
        shared?.edit(files, attachmentFailure, current, transform)?.let { return@withContext it }
        synchronized(lock) {
            requireStudioScope(current)
            val old = readLocal()
            val now = studioNow()
            // Books with a format version above 1 are not written.
            if (old.book.formatVersion > 1) throw StudioWriteException()
            val next = transform(old, now)
            // An unchanged book returns the old file without writing the book or any attachment,
            // so the names passed in files are left unused.
            if (next == old.book) return@withContext old
            // Every name must pass attachment. Otherwise checkNotNull throws before anything is
            // written.
            val targetFiles = files.mapKeys { (name, _) -> checkNotNull(attachment(name)) }
            val updated = try {
                // Attachments are written before the book, so a saved book never names a file that
                // is not on disk yet. attachmentFailure lets callers choose the exception type.
                targetFiles.forEach { (target, bytes) ->
                    try {
                        atomicWrite(target, bytes)
                    } catch (failure: IOException) {
                        throw attachmentFailure(failure)
                    }
                }
                requireStudioScope(current)
                writeLocal(old, next, now)
            } catch (failure: Exception) {
                // On any failure, the files written for this change are deleted and the failure is
                // rethrown, leaving the old book in place.
                targetFiles.keys.forEach(File::delete)
                throw failure
            }
            (studioAttachmentNames(old.raw) - studioAttachmentNames(updated.raw))
                .forEach { name -> if (!updated.raw.containsValue(name)) attachment(name)?.delete() }
            updated
        }
    }

    // A missing file gives an empty book with empty raw JSON. A decoding failure becomes
    // IOException.
    private fun readLocal(): StudioBookFile = try {
        if (file.exists()) StudioBookCodec.decode(file.readText())
        else StudioBookFile(StudioBook.empty(), JsonObject(emptyMap()), emptyMap(), false)
    } catch (failure: SerializationException) {
        throw IOException("Unreadable studio book", failure)
    }

    // Stamps updatedAt, encodes against the old file, decodes the text back, and only then writes
    // it. Text that does not decode is never saved, and the decoded result is returned.
    @Throws(StudioWriteException::class)
    private fun writeLocal(old: StudioBookFile, book: StudioBook, now: Instant): StudioBookFile {
        if (old.book.formatVersion > 1) throw StudioWriteException()
        val text = StudioBookCodec.encode(
            book.copy(updatedAt = now),
            old,
        )
        val read = StudioBookCodec.decode(text)
        atomicWrite(file, text.toByteArray(Charsets.UTF_8))
        return read
    }

    // Process-wide tables. The lock and migration maps are keyed by folder path and never shrink.
    // The two weak maps are keyed by LocalRecords, so their entries go once the records instance
    // can be collected.
    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
        private val migrationLocks = ConcurrentHashMap<String, Mutex>()
        private class ScopedStore(
            val generation: String,
            val store: WeakReference<StudioBookStore>,
        )

        /**
         * Each entry remembers the generation it was built for and holds the store only weakly, so
         * a cached store can still be collected.
         */
        private val stores = WeakHashMap<LocalRecords, ScopedStore>()
        private val storageSwitches = WeakHashMap<LocalRecords, Mutex>()

        // Живое хранилище того же поколения отдаётся повторно; иначе создаётся новое.
        fun forRecords(
            filesDir: File,
            local: LocalRecords,
            cacheDir: File,
            generation: String,
            isCurrent: () -> Boolean,
        ): StudioBookStore = synchronized(stores) {
            // A live store of the same generation is returned as it is. A different generation or
            // a collected store leads to a new store, which replaces the entry. The new store uses
            // isCurrent as its owner check, and checkNotNull fails when the records have no
            // account ID.
            stores[local]
                ?.takeIf { it.generation == generation }
                ?.store?.get()?.let { return@synchronized it }
            StudioBookStore(
                filesDir,
                checkNotNull(local.accountId),
                local,
                cacheDir,
                isCurrent,
            ).also { stores[local] = ScopedStore(generation, WeakReference(it)) }
        }
    }
}
