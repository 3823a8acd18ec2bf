/*
 * Stand-in for the app's backend, which can't be had here: a small Supabase-compatible server (GoTrue auth under
 * /auth/v1, PostgREST under /rest/v1, Storage under /storage/v1) and the Nominatim geocoder (/nominatim), in memory,
 * on this machine where BuildConfig points the app (127.0.0.1:54321). It does the work from its input: accounts with
 * passwords and signed tokens, the tables in [Tables], stored uploads, and city look-ups over cities.tsv beside it.
 * The tests and the app's start command start it in-process.
 */
package com.sellavel.stubs.server

import com.sellavel.app.data.model.Category
import com.sellavel.app.data.model.CategoryCatalog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStandIn private constructor(private val server: HttpServer) : AutoCloseable {

    val tables = Tables()

    /** Password-reset requests received, by email (GoTrue would mail a link). */
    val recoveryRequests = mutableListOf<String>()

    /** Uploaded objects by "bucket/path": content type and bytes. */
    val objects = HashMap<String, Pair<String, ByteArray>>()

    private class Account(val id: String, var email: String, var passwordHash: String?, var metadata: JsonObject,
                          val provider: String, val createdAt: String)

    private val accounts = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, String>()
    /**
     * Each server draws a fresh random secret, so an access token from an earlier instance fails
     * with JWSInvalidSignature. A Supabase project's JWT secret, by contrast, stays the same
     * across restarts.
     */
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val json = Json { ignoreUnknownKeys = true }
    private val cities = javaClass.getResourceAsStream("cities.tsv")!!.bufferedReader().readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    init {
        tables.insert("categories", CategoryCatalog.allCategories.map {
            json.encodeToJsonElement(Category.serializer(), it).jsonObject
        }, null)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: RestError) {
                respond(exchange, e.status, buildJsonObject {
                    put("code", e.code); put("message", e.message); put("details", JsonNull); put("hint", JsonNull)
                })
            } catch (e: Exception) {
                respond(exchange, 500, buildJsonObject { put("message", e.toString()) })
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.rawPath
        when {
            path.startsWith("/auth/v1/") -> auth(x, path.removePrefix("/auth/v1/"))
            path.startsWith("/rest/v1/rpc/") -> rpc(x, path.removePrefix("/rest/v1/rpc/"))
            path.startsWith("/rest/v1/") -> rest(x, path.removePrefix("/rest/v1/"))
            path.startsWith("/storage/v1/object/") -> storage(x, x.requestURI.path.removePrefix("/storage/v1/object/"))
            path.startsWith("/nominatim/") -> nominatim(x, path.removePrefix("/nominatim/"))
            else -> respond(x, 404, buildJsonObject { put("message", "no route $path") })
        }
    }

    // ── Auth (/auth/v1) ───────────────────────────────────────────────────────────────────────────

    private fun auth(x: HttpExchange, route: String) {
        val query = query(x)
        val body = x.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { json.parseToJsonElement(String(it)).jsonObject }
        when {
            route == "signup" -> {
                val email = body!!.string("email")!!.trim().lowercase()
                val password = body.string("password") ?: ""
                if (password.length < 6) return authError(x, 422, "weak_password", "Password should be at least 6 characters.")
                if (accounts.values.any { it.email == email }) return authError(x, 422, "user_already_exists", "User already registered")
                val account = createAccount(email, hash(password), body["data"] as? JsonObject ?: JsonObject(emptyMap()), "email")
                // Sign-up always answers with a session, and user() marks the account confirmed at
                // its creation time. GoTrue with email confirmation enabled returns no session
                // until the mailed link is followed.
                respond(x, 200, session(account))
            }
            route == "token" && query["grant_type"] == "password" -> synchronized(this) {
                val email = body!!.string("email")!!.trim().lowercase()
                val account = accounts.values.firstOrNull { it.email == email && it.passwordHash == hash(body.string("password") ?: "") }
                    ?: return authError(x, 400, "invalid_credentials", "Invalid login credentials")
                respond(x, 200, session(account))
            }
            route == "token" && query["grant_type"] == "refresh_token" -> synchronized(this) {
                val userId = refreshTokens.remove(body!!.string("refresh_token"))
                    ?: return authError(x, 400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                respond(x, 200, session(accounts.getValue(userId)))
            }
            route == "token" && query["grant_type"] == "id_token" -> synchronized(this) {
                // The ID token's own claims name the account (the sign-in service it comes from is itself a stand-in).
                val claims = runCatching {
                    // Only the payload is decoded. The signature is never checked, and the issuer,
                    // audience and nonce are ignored, whereas GoTrue verifies an ID token against
                    // the provider's keys before it trusts the email.
                    json.parseToJsonElement(String(Base64.getUrlDecoder().decode(body!!.string("id_token")!!.split('.')[1]))).jsonObject
                }.getOrNull()
                val email = claims?.string("email")?.lowercase()
                    ?: return authError(x, 400, "bad_jwt", "Bad ID token")
                val account = accounts.values.firstOrNull { it.email == email } ?: createAccount(email, null, buildJsonObject {
                    put("full_name", claims.string("name") ?: email.substringBefore('@'))
                    claims.string("picture")?.let { put("avatar_url", it) }
                }, body!!.string("provider") ?: "google")
                respond(x, 200, session(account))
            }
            route == "user" -> {
                val account = caller(x)?.let { accounts[it] } ?: return authError(x, 401, "no_authorization", "This endpoint requires a valid Bearer token")
                if (x.requestMethod == "PUT") {
                    body?.string("password")?.let { account.passwordHash = hash(it) }
                    // The new email takes effect at once. GoTrue by default keeps an email change
                    // pending until a link sent to the address is confirmed.
                    body?.string("email")?.let { account.email = it.lowercase() }
                    (body?.get("data") as? JsonObject)?.let { account.metadata = JsonObject(account.metadata + it) }
                }
                respond(x, 200, user(account))
            }
            route == "recover" -> {
                synchronized(recoveryRequests) { recoveryRequests += body!!.string("email")!!.trim().lowercase() }
                respond(x, 200, JsonObject(emptyMap()))
            }
            route == "logout" -> {
                val uid = caller(x)
                synchronized(this) { refreshTokens.values.removeAll { it == uid } }
                respond(x, 204, null)
            }
            else -> authError(x, 404, "not_found", "no auth route $route")
        }
    }

    @Synchronized
    private fun createAccount(email: String, passwordHash: String?, metadata: JsonObject, provider: String): Account {
        val account = Account(UUID.randomUUID().toString(), email, passwordHash, metadata, provider, tables.now())
        accounts[account.id] = account
        // The profile row a database trigger would create at sign-up, from the metadata name.
        tables.insert("profiles", listOf(buildJsonObject {
            put("id", account.id)
            put("name", metadata.string("name") ?: metadata.string("full_name") ?: email.substringBefore('@'))
            put("avatar_url", metadata.string("avatar_url") ?: metadata.string("picture"))
        }), null)
        return account
    }

    private fun user(a: Account) = buildJsonObject {
        put("id", a.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", a.email)
        put("email_confirmed_at", a.createdAt); put("phone", ""); put("created_at", a.createdAt); put("updated_at", a.createdAt)
        put("user_metadata", a.metadata)
        put("app_metadata", buildJsonObject { put("provider", a.provider); put("providers", JsonArray(listOf(JsonPrimitive(a.provider)))) })
    }

    private fun session(a: Account): JsonObject {
        val refresh = UUID.randomUUID().toString()
        synchronized(this) { refreshTokens[refresh] = a.id }
        val now = Instant.now().epochSecond
        return buildJsonObject {
            put("access_token", jwt(buildJsonObject {
                put("sub", a.id); put("email", a.email); put("role", "authenticated"); put("aud", "authenticated")
                put("iat", now); put("exp", now + 3600)
            }))
            put("token_type", "bearer"); put("expires_in", 3600); put("expires_at", now + 3600)
            put("refresh_token", refresh); put("user", user(a))
        }
    }

    private fun jwt(claims: JsonObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val unsigned = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(claims.toString().toByteArray())
        return unsigned + "." + enc.encodeToString(sign(unsigned))
    }

    private fun sign(s: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256")); doFinal(s.toByteArray())
    }

    /** The user id of a valid, unexpired bearer token; null for the anon key. */
    private fun caller(x: HttpExchange): String? {
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val parts = token.split('.')
        if (parts.size != 3) return null
        if (!MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]), sign(parts[0] + "." + parts[1]))) {
            throw RestError(401, "PGRST301", "JWSError JWSInvalidSignature")
        }
        val claims = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        if (claims["exp"]!!.jsonPrimitive.content.toLong() < Instant.now().epochSecond) throw RestError(401, "PGRST301", "JWT expired")
        return claims.string("sub")
    }

    private fun hash(password: String) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(secret + password.toByteArray()))

    private fun authError(x: HttpExchange, status: Int, code: String, message: String) =
        respond(x, status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) })

    // ── REST (/rest/v1) ───────────────────────────────────────────────────────────────────────────

    private fun rest(x: HttpExchange, table: String) {
        caller(x)
        val params = queryPairs(x)
        // offset and columns are removed from the filters but never applied, so every page starts
        // at the first matching row. PostgREST would skip offset rows.
        val filters = params.filter { (k, _) -> k !in setOf("select", "order", "limit", "offset", "on_conflict", "columns") }
            .map { (k, v) -> Filter.parse(k, v) }
        val single = params.toMap()
        val prefer = x.requestHeaders.getFirst("Prefer") ?: ""
        val representation = "return=representation" in prefer
        val select = single["select"] ?: "*"
        val result: List<JsonObject> = when (x.requestMethod) {
            "GET", "HEAD" -> tables.select(table, select, filters, single["order"], single["limit"]?.toInt())
            "POST" -> {
                val body = json.parseToJsonElement(String(x.requestBody.readBytes()))
                val rows = (body as? JsonArray)?.map { it.jsonObject } ?: listOf(body.jsonObject)
                val onConflict = single["on_conflict"]?.split(",")?.map { it.trim() }
                    ?: if ("resolution=" in prefer) listOf("id") else null
                val written = tables.insert(table, rows, onConflict, ignoreDuplicates = "ignore-duplicates" in prefer)
                afterWrite(table, written)
                if (!representation) return respond(x, 201, null)
                reselect(table, written, select)
            }
            "PATCH" -> {
                val written = tables.update(table, json.parseToJsonElement(String(x.requestBody.readBytes())).jsonObject, filters)
                afterWrite(table, written)
                if (!representation) return respond(x, 204, null)
                reselect(table, written, select)
            }
            "DELETE" -> {
                val gone = tables.delete(table, filters)
                if (!representation) return respond(x, 204, null)
                gone
            }
            else -> throw RestError(405, "PGRST117", "Unsupported HTTP method: ${x.requestMethod}")
        }
        respond(x, if (x.requestMethod == "POST") 201 else 200, JsonArray(result))
    }

    private fun reselect(table: String, rows: List<JsonObject>, select: String): List<JsonObject> {
        val ids = rows.map { it["id"] }.toSet()
        return tables.select(table, select, listOf(Filter { it["id"] in ids }), null, null)
    }

    /** What the database's triggers keep up to date: a seller's rating from the ratings they received. */
    private fun afterWrite(table: String, written: List<JsonObject>) {
        if (table != "ratings") return
        for (rated in written.mapNotNull { Tables.text(it["rated_user_id"]) }.toSet()) {
            val stars = tables.select("ratings", "stars", listOf(Filter { Tables.text(it["rated_user_id"]) == rated }), null, null)
                .mapNotNull { it["stars"]?.jsonPrimitive?.intOrNull }
            tables.update("profiles", buildJsonObject {
                put("rating", stars.average()); put("rating_count", stars.size)
            }, listOf(Filter { Tables.text(it["id"]) == rated }))
        }
    }

    private fun rpc(x: HttpExchange, function: String) {
        val uid = caller(x)
        val args = x.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { json.parseToJsonElement(String(it)).jsonObject }
            ?: JsonObject(emptyMap())
        when (function) {
            "increment_product_view" -> {
                val id = args.string("p_product_id")
                val product = tables.select("products", "views", listOf(Filter { Tables.text(it["id"]) == id }), null, 1).firstOrNull()
                    ?: return respond(x, 204, null)
                tables.update("products", buildJsonObject { put("views", product["views"]!!.jsonPrimitive.intOrNull!! + 1) },
                    listOf(Filter { Tables.text(it["id"]) == id }))
                respond(x, 204, null)
            }
            "count_seller_followers" -> {
                // The app has no follow table: a seller's followers are the distinct users who saved one of their listings.
                val seller = args.string("p_seller_id")
                val listings = tables.select("products", "id", listOf(Filter { Tables.text(it["seller_id"]) == seller }), null, null)
                    .map { it["id"] }.toSet()
                val followers = tables.select("favorites", "user_id", listOf(Filter { it["product_id"] in listings }), null, null)
                    .map { it["user_id"] }.toSet().size
                respondRaw(x, 200, followers.toString())
            }
            "update_last_seen" -> {
                if (uid != null) tables.update("profiles", buildJsonObject { put("last_seen", tables.now()) },
                    listOf(Filter { Tables.text(it["id"]) == uid }))
                respond(x, 204, null)
            }
            else -> throw RestError(404, "PGRST202", "Could not find the function public.$function")
        }
    }

    // ── Storage (/storage/v1/object) ──────────────────────────────────────────────────────────────

    private fun storage(x: HttpExchange, path: String) {
        // Any stored object is served under public/, whatever its bucket. Supabase Storage serves
        // only objects of public buckets at this path.
        if (path.startsWith("public/")) {
            val stored = synchronized(objects) { objects[path.removePrefix("public/")] }
                ?: return respond(x, 404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
            x.responseHeaders.set("Content-Type", stored.first)
            x.sendResponseHeaders(200, stored.second.size.toLong())
            x.responseBody.write(stored.second)
            return
        }
        val upsert = x.requestHeaders.getFirst("x-upsert") == "true"
        val bytes = x.requestBody.readBytes()
        synchronized(objects) {
            if (!upsert && path in objects) {
                return respond(x, 400, buildJsonObject { put("statusCode", "409"); put("error", "Duplicate"); put("message", "The resource already exists") })
            }
            objects[path] = (x.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes
        }
        respond(x, 200, buildJsonObject { put("Key", path); put("Id", UUID.randomUUID().toString()) })
    }

    // ── Nominatim (/nominatim) ────────────────────────────────────────────────────────────────────

    /** cities.tsv columns: Arabic name, English name, Arabic country, English country, latitude, longitude. */
    private fun nominatim(x: HttpExchange, route: String) {
        val q = query(x)
        val arabic = (q["accept-language"] ?: "").startsWith("ar")
        fun place(c: List<String>) = buildJsonObject {
            put("lat", c[4]); put("lon", c[5])
            put("display_name", if (arabic) "${c[0]}، ${c[2]}" else "${c[1]}, ${c[3]}")
            put("address", buildJsonObject { put("city", if (arabic) c[0] else c[1]); put("country", if (arabic) c[2] else c[3]) })
        }
        when (route) {
            "search" -> {
                // Only the cities in cities.tsv can be found, and only by a prefix of their name,
                // not by Nominatim's full-text search over its whole map.
                val needle = q["q"].orEmpty().trim().lowercase()
                // As Nominatim does, a name alone or followed by its country finds the place ("Berlin, Germany").
                val found = cities.filter { c -> needle.isNotEmpty() && ("${c[0]}، ${c[2]}".startsWith(needle) || "${c[1]}, ${c[3]}".lowercase().startsWith(needle)) }
                respond(x, 200, JsonArray(found.take(q["limit"]?.toInt() ?: 10).map(::place)))
            }
            "reverse" -> {
                val lat = q["lat"]!!.toDouble()
                val lon = q["lon"]!!.toDouble()
                // The nearest listed city is returned however far away it is, with the longitude
                // gap scaled by cos(latitude). Nominatim returns what lies at the point itself, or
                // an error where nothing does.
                val nearest = cities.minBy { c ->
                    (c[4].toDouble() - lat).pow(2) + ((c[5].toDouble() - lon) * cos(Math.toRadians(lat))).pow(2)
                }
                respond(x, 200, place(nearest))
            }
            else -> respond(x, 404, buildJsonObject { put("error", "no route $route") })
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────────

    private fun respond(x: HttpExchange, status: Int, body: JsonElement?) {
        if (body == null) {
            x.sendResponseHeaders(status, -1)
            return
        }
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        respondRaw(x, status, body.toString())
    }

    private fun respondRaw(x: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        if (x.responseHeaders.getFirst("Content-Type") == null) x.responseHeaders.set("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun queryPairs(x: HttpExchange): List<Pair<String, String>> =
        (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    private fun query(x: HttpExchange) = queryPairs(x).toMap()

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val PORT = 54321

        /**
         * Starts the stand-in on 127.0.0.1:[PORT], where BuildConfig points the app. While another test run on this
         * machine holds the port, it waits for it (up to two minutes).
         */
        fun start(): BackendStandIn {
            var waited = 0
            var server: HttpServer? = null
            while (server == null) {
                server = runCatching { HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0) }
                    .onFailure { if (it !is java.net.BindException || ++waited > 1200) throw it; Thread.sleep(100) }
                    .getOrNull()
            }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            return BackendStandIn(server)
        }
    }
}
