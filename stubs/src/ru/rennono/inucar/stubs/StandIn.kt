/*
 * The stand-in backend (stubs/), core: ONE small HTTPS server that answers for every
 * `*.example` host the app calls over HTTPS (and t.me, for the Telegram sign-in link), doing the work in
 * memory. The app keeps its URLs; the run points those names at this server with settings of the
 * run only (pom.xml, surefire): -Djdk.net.hosts.file=target/stubs/hosts (rewritten here with the
 * address this run bound) and -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 (made by
 * stubs/make-cert.sh). It binds 127.0.0.x:443 with x picked per run, so runs side by side don't
 * collide. Routes live one file per area, `object XxxRoutes : RouteArea` in this package
 * (files named *Routes.kt); they are found on the class path, so adding an area edits nothing here.
 */
package ru.rennono.inucar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One area's routes (auth, sync, wallet...); `forget` drops what it holds for a deleted account. */
interface RouteArea {
    fun routes(routes: Routes)
    fun forget(account: String) {}
}

/** What a route sends back. */
class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

/** Thrown by a route (or a check it calls) to answer at once, e.g. 401 without a session. */
class Refusal(val reply: Reply) : Exception()

/** One request, with the {name} parts of its route pattern in [params]. */
class Call(
    val method: String,
    val host: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val exchange: HttpExchange,
    val body: ByteArray,
) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val bearer: String?
        get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    /** The body as a JSON object; a body that isn't one is refused with 400. */
    val json: JsonObject by lazy {
        try {
            Json.parseToJsonElement(body.decodeToString()).jsonObject
        } catch (e: IllegalArgumentException) {
            throw Refusal(error(400, "invalid_request"))
        }
    }

    fun string(name: String): String? = (json[name] as? kotlinx.serialization.json.JsonPrimitive)
        ?.takeIf { it.isString }?.contentOrNull
}

fun json(status: Int, value: JsonElement, headers: Map<String, String> = emptyMap()) =
    Reply(status, value.toString().toByteArray(), headers = headers)

fun json(status: Int, build: JsonObjectBuilder.() -> Unit) = json(status, buildJsonObject(build))

fun error(status: Int, code: String, build: JsonObjectBuilder.() -> Unit = {}) =
    json(status) { put("error", code); build() }

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Route table: method + path pattern (`/api/ios/v1/sync/records/{kind}/{id}`), optionally one host. */
class Routes {
    private class Route(val method: String, val host: String?, val parts: List<String>, val handle: (Call) -> Reply)
    private val table = mutableListOf<Route>()

    fun get(pattern: String, host: String? = null, handle: (Call) -> Reply) = add("GET", pattern, host, handle)
    fun post(pattern: String, host: String? = null, handle: (Call) -> Reply) = add("POST", pattern, host, handle)
    fun put(pattern: String, host: String? = null, handle: (Call) -> Reply) = add("PUT", pattern, host, handle)
    fun delete(pattern: String, host: String? = null, handle: (Call) -> Reply) = add("DELETE", pattern, host, handle)
    fun patch(pattern: String, host: String? = null, handle: (Call) -> Reply) = add("PATCH", pattern, host, handle)

    private fun add(method: String, pattern: String, host: String?, handle: (Call) -> Reply) {
        table += Route(method, host, pattern.trim('/').split('/'), handle)
    }

    /** The route and its path parameters; null: no route for this path (a route for another method gives 405). */
    internal fun find(method: String, host: String, path: String): Pair<((Call) -> Reply)?, Map<String, String>>? {
        val segments = path.trim('/').split('/')
        var pathKnown = false
        for (route in table) {
            if (route.host != null && !route.host.equals(host, true)) continue
            if (route.parts.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val fits = route.parts.indices.all { i ->
                val part = route.parts[i]
                if (part.startsWith("{") && part.endsWith("}")) {
                    params[part.substring(1, part.length - 1)] = URLDecoder.decode(segments[i], Charsets.UTF_8)
                    true
                } else part == segments[i]
            }
            if (!fits) continue
            pathKnown = true
            if (route.method == method) return route.handle to params
        }
        return if (pathKnown) null to emptyMap() else null
    }
}

object StandIn {
    /** target/stubs of this build: certificate, trust store, hosts file, log. */
    val dir: File = File(System.getProperty("inucar.stubs.dir") ?: "target/stubs").absoluteFile
    val log: File get() = File(dir, "stand-in.log")
    val random = SecureRandom()
    /** The stand-in's clock (daily allowance, expiry); a test may move it. */
    @Volatile var clock: Clock = Clock.systemUTC()
    fun now(): Instant = clock.instant()

    @Volatile private var server: HttpsServer? = null
    private var areas: List<RouteArea> = emptyList()
    private lateinit var routes: Routes
    lateinit var address: String
        private set

    /**
     * Starts the server once per JVM (idempotent) and makes this copy answer; returns the bound address.
     * A copy of this class in another class loader (another Robolectric sandbox) shares the one server
     * through the JVM-wide properties: the server and its connections stay, only the answering copy
     * (with its routes' state, beside that sandbox's app) changes.
     */
    @Synchronized
    fun start(): String {
        if (server == null || System.getProperties()[SERVER_KEY] !== server) {
            areas = findAreas()
            routes = Routes().also { table -> areas.forEach { it.routes(table) } }
            server = (System.getProperties()[SERVER_KEY] as? HttpsServer) ?: bind()
            address = System.getProperty(ADDRESS_KEY)
            writeHosts()
            log("listening on $address:443 for ${hostNames().joinToString(" ")}; areas: ${areas.joinToString { it.javaClass.simpleName }}")
        }
        System.getProperties()[HANDLER_KEY] = handler
        return address
    }

    private val handler = HttpHandler { exchange -> answer(exchange) }

    private fun bind(): HttpsServer {
        val ssl = sslContext()
        val previous = System.getProperty(ADDRESS_KEY)
        var bound: HttpsServer? = null
        var attempt = 0
        while (bound == null) {
            val ip = if (attempt == 0 && previous != null) previous else "127.0.0.${2 + random.nextInt(252)}"
            try {
                bound = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(ipBytes(ip)), 443), 64)
                System.setProperty(ADDRESS_KEY, ip)
            } catch (e: BindException) {
                if (++attempt > 60) throw e
            }
        }
        bound.httpsConfigurator = HttpsConfigurator(ssl)
        // One thread: the routes' in-memory state needs no locks.
        bound.executor = Executors.newSingleThreadExecutor { Thread(it, "stand-in").apply { isDaemon = true } }
        bound.createContext("/") { exchange -> (System.getProperties()[HANDLER_KEY] as HttpHandler).handle(exchange) }
        bound.start()
        System.getProperties()[SERVER_KEY] = bound
        return bound
    }

    @Synchronized
    fun stop() {
        (System.getProperties()[SERVER_KEY] as? HttpsServer)?.stop(0)
        server = null
        System.getProperties().remove(SERVER_KEY)
    }

    /** Every area drops what it holds for [account] (account deletion). */
    fun forgetAccount(account: String) = areas.forEach { it.forget(account) }

    /** Writes one line to the stand-in's log (stdout and target/stubs/stand-in.log), where a person reads sign-in codes. */
    @Synchronized
    fun log(message: String) {
        val line = "[stand-in] ${now()} $message"
        println(line)
        dir.mkdirs()
        log.appendText(line + "\n")
    }

    /** The last log line's first group of [pattern], e.g. the code sent to an address. */
    fun lastLogged(pattern: Regex): String? =
        log.takeIf { it.exists() }?.readLines()?.asReversed()?.firstNotNullOfOrNull { pattern.find(it)?.groupValues?.get(1) }

    fun token(bytes: Int = 32): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val uri = exchange.requestURI
            val body = exchange.requestBody.readBytes()
            val found = routes.find(exchange.requestMethod, host, uri.rawPath)
            when {
                found == null -> error(404, "not_found")
                found.first == null -> error(405, "method_not_allowed")
                else -> try {
                    found.first!!(Call(exchange.requestMethod, host, uri.rawPath, found.second, query(uri.rawQuery), exchange, body))
                } catch (refusal: Refusal) {
                    refusal.reply
                }
            }
        } catch (e: Exception) {
            log("failure: $e")
            error(500, "internal")
        }
        log("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI.rawPath} -> ${reply.status}")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val empty = reply.status == 204 || reply.status == 304
        if (!empty) exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        if (!empty && reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun hostNames(): List<String> =
        File(dir, "host-names").readText().trim().split(Regex("\\s+"))

    private fun writeHosts() {
        val text = "127.0.0.1 localhost\n" + hostNames().joinToString("") { "$address $it\n" }
        val temp = File(dir, "hosts.tmp")
        temp.writeText(text)
        temp.renameTo(File(dir, "hosts"))
    }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "stand-in.p12").inputStream().use { keys.load(it, PASSWORD) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, PASSWORD)
        // The first provider's TLS: under Robolectric that is Conscrypt (the JDK's own fails there
        // on Conscrypt's EC parameters), elsewhere the JDK's.
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, random) }
    }

    /** Every `object *Routes : RouteArea` compiled next to this class. */
    private fun findAreas(): List<RouteArea> {
        val pkg = StandIn::class.java.packageName
        val own = StandIn::class.java.classLoader.getResource(pkg.replace('.', '/') + "/StandIn.class")
        val folder = File(own!!.toURI()).parentFile
        return folder.listFiles { f -> f.name.matches(Regex("[A-Za-z0-9]+Routes\\.class")) && f.name != "Routes.class" }.orEmpty().sortedBy { it.name }.mapNotNull { f ->
            val type = Class.forName("$pkg.${f.name.removeSuffix(".class")}", true, StandIn::class.java.classLoader)
            type.getDeclaredField("INSTANCE").get(null) as? RouteArea
        }
    }

    private fun ipBytes(ip: String) = ip.split('.').map { it.toInt().toByte() }.toByteArray()

    private val PASSWORD = "stand-in".toCharArray()
    private const val SERVER_KEY = "inucar.stubs.server"
    private const val HANDLER_KEY = "inucar.stubs.handler"
    private const val ADDRESS_KEY = "inucar.stubs.address"
}
