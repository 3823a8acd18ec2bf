/*
 * Stand-in for the app's Supabase Postgres database behind PostgREST: the tables the app reads and writes, kept in
 * memory, with the column defaults, unique keys and foreign keys (for embeds and cascading deletes) that the app
 * relies on, and the query language subset it sends (select lists with embeds, filters, order, limit).
 */
package com.sellavel.stubs.server

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A PostgREST error: HTTP status, Postgres error code and message. */
class RestError(val status: Int, val code: String, override val message: String) : Exception(message)

class Tables {

    private class ForeignKey(val table: String, val column: String, val target: String) {
        val name = "${table}_${column}_fkey"
    }

    private val foreignKeys = listOf(
        ForeignKey("products", "seller_id", "profiles"),
        ForeignKey("products", "category_id", "categories"),
        ForeignKey("product_images", "product_id", "products"),
        ForeignKey("favorites", "product_id", "products"),
        ForeignKey("recently_viewed", "product_id", "products"),
        ForeignKey("chat_threads", "product_id", "products"),
        ForeignKey("chat_threads", "buyer_id", "profiles"),
        ForeignKey("chat_threads", "seller_id", "profiles"),
        ForeignKey("messages", "thread_id", "chat_threads"),
        ForeignKey("deals", "product_id", "products"),
    )

    /** Unique keys besides `id`. */
    private val uniqueKeys = mapOf(
        "favorites" to listOf("user_id", "product_id"),
        "ratings" to listOf("rater_id", "rated_user_id", "product_id"),
        "user_settings" to listOf("user_id"),
    )

    private val rows = HashMap<String, MutableList<JsonObject>>()
    private var lastTimestamp = Instant.EPOCH

    /** Strictly increasing, so rows created in the same millisecond still order by creation. */
    @Synchronized
    fun now(): String {
        val t = Instant.now().truncatedTo(ChronoUnit.MICROS)
        lastTimestamp = if (t.isAfter(lastTimestamp)) t else lastTimestamp.plus(1, ChronoUnit.MICROS)
        // The text comes from OffsetDateTime.toString, so it ends in Z and drops zero seconds.
        // PostgREST, by contrast, returns timestamptz values with seconds and a +00:00 offset.
        return lastTimestamp.atOffset(ZoneOffset.UTC).toString()
    }

    private fun defaults(table: String): Map<String, JsonElement> {
        val now = JsonPrimitive(now())
        val f = JsonPrimitive(false)
        return when (table) {
            "profiles" -> mapOf("name" to JsonPrimitive(""), "avatar_url" to JsonNull, "phone" to JsonNull,
                "city" to JsonNull, "is_verified" to f, "rating" to JsonPrimitive(0.0), "rating_count" to JsonPrimitive(0),
                "member_since" to JsonPrimitive(now.content.take(4)), "created_at" to now, "last_seen" to JsonNull,
                "is_deletion_pending" to f)
            "products" -> mapOf("description" to JsonPrimitive(""), "negotiable" to f, "condition" to JsonPrimitive("used"),
                "location_city" to JsonPrimitive(""), "location_lat" to JsonNull, "location_lng" to JsonNull,
                "cover_image_url" to JsonPrimitive(""), "is_featured" to f, "is_reserved" to f, "is_commercial" to f,
                "views" to JsonPrimitive(0), "discount_percent" to JsonNull, "specs" to JsonNull, "created_at" to now)
            "product_images" -> mapOf("position" to JsonPrimitive(0), "created_at" to now)
            "recently_viewed" -> mapOf("viewed_at" to now)
            "messages" -> mapOf("image_url" to JsonNull, "is_read" to f, "read_at" to JsonNull, "created_at" to now)
            "deals" -> mapOf("requested_by" to JsonNull, "confirmed_at" to JsonNull, "expires_at" to JsonNull, "created_at" to now)
            "ratings" -> mapOf("comment" to JsonPrimitive(""), "deal_id" to JsonNull, "created_at" to now)
            "search_alerts" -> mapOf("notify_push" to JsonPrimitive(true), "created_at" to now)
            "account_deletions" -> mapOf("status" to JsonPrimitive("pending"), "reason" to JsonNull,
                "cancelled_at" to JsonNull, "created_at" to now)
            "user_settings" -> mapOf("phone" to JsonNull, "city" to JsonNull)
            else -> mapOf("created_at" to now)
        }
    }

    fun table(name: String): MutableList<JsonObject> = rows.getOrPut(name) { mutableListOf() }

    // ── Writes ────────────────────────────────────────────────────────────────────────────────────

    /**
     * Inserts [body]'s rows. With [onConflict] a row whose key matches an existing one is merged into it
     * ([ignoreDuplicates]: left alone) instead of failing. Returns the rows written.
     */
    @Synchronized
    fun insert(table: String, body: List<JsonObject>, onConflict: List<String>?, ignoreDuplicates: Boolean = false): List<JsonObject> {
        val written = mutableListOf<JsonObject>()
        for (input in body) {
            val key = onConflict ?: uniqueKeys[table]
            val existing = onConflict?.let { cols -> table(table).indexOfFirst { row -> cols.all { row[it] == input[it] } } } ?: -1
            if (existing >= 0) {
                if (ignoreDuplicates) continue
                // The merged row skips the foreign key check below, whereas Postgres also checks
                // foreign keys on the update half of an upsert.
                val merged = JsonObject(table(table)[existing] + input)
                table(table)[existing] = merged
                written += merged
                continue
            }
            val row = JsonObject(defaults(table) + mapOf("id" to JsonPrimitive(UUID.randomUUID().toString())) + input)
            // Only this one key (or the onConflict columns) is checked, so an input whose id
            // already exists is appended again, whereas Postgres rejects a duplicate primary key
            // with 23505.
            if (key != null && table(table).any { other -> key.all { other[it] == row[it] } }) {
                throw RestError(409, "23505", "duplicate key value violates unique constraint \"${table}_${key.joinToString("_")}_key\"")
            }
            for (fk in foreignKeys.filter { it.table == table }) {
                val ref = row[fk.column]
                if (ref != null && ref != JsonNull && table(fk.target).none { it["id"] == ref }) {
                    throw RestError(409, "23503", "insert or update on table \"$table\" violates foreign key constraint \"${fk.name}\"")
                }
            }
            table(table) += row
            written += row
        }
        return written
    }

    @Synchronized
    fun update(table: String, patch: JsonObject, filters: List<Filter>): List<JsonObject> {
        val list = table(table)
        val updated = mutableListOf<JsonObject>()
        for (i in list.indices) {
            if (filters.all { it.matches(list[i]) }) {
                // The patch is applied with no unique or foreign key check, unlike Postgres, which
                // enforces both kinds of constraint on UPDATE.
                list[i] = JsonObject(list[i] + patch)
                updated += list[i]
            }
        }
        return updated
    }

    /** Deletes the matching rows and, as ON DELETE CASCADE would, the rows that reference them. */
    @Synchronized
    fun delete(table: String, filters: List<Filter>): List<JsonObject> {
        val gone = table(table).filter { row -> filters.all { it.matches(row) } }
        table(table).removeAll(gone)
        for (fk in foreignKeys.filter { it.target == table }) {
            val ids = gone.map { it["id"] }.toSet()
            delete(fk.table, listOf(Filter { row -> row[fk.column] in ids }))
        }
        return gone
    }

    // ── Reads ─────────────────────────────────────────────────────────────────────────────────────

    @Synchronized
    fun select(table: String, select: String, filters: List<Filter>, order: String?, limit: Int?): List<JsonObject> {
        var result = table(table).filter { row -> filters.all { it.matches(row) } }
        if (order != null) result = result.sortedWith(comparator(order))
        if (limit != null) result = result.take(limit)
        return result.map { project(table, it, select) }
    }

    private fun comparator(order: String): Comparator<JsonObject> =
        order.split(",").map { term ->
            val parts = term.trim().split(".")
            val column = parts[0]
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Comparator<JsonObject> { a, b ->
                val x = a[column]?.takeIf { it != JsonNull }
                val y = b[column]?.takeIf { it != JsonNull }
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> compareValues(x, y).let { if (desc) -it else it }
                }
            }
        }.reduce { a, b -> a.then(b) }

    /** The row as the select list asks for it: `*`, columns, `alias:column` and embeds `alias:table!fkey(list)`. */
    private fun project(table: String, row: JsonObject, select: String): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (item in splitTopLevel(select.ifBlank { "*" })) {
            val paren = item.indexOf('(')
            if (paren < 0) {
                val alias = item.substringBefore(':', item)
                val column = item.substringAfter(':')
                if (column == "*") out.putAll(row) else out[alias] = row[column] ?: JsonNull
                continue
            }
            val head = item.substring(0, paren)
            val inner = item.substring(paren + 1, item.lastIndexOf(')'))
            val target = head.substringAfter(':').substringBefore('!')
            // A hint must be the full constraint name here, while PostgREST also accepts a column
            // name as the hint.
            val hint = head.substringAfter('!', "").ifBlank { null }
            val alias = if (':' in head) head.substringBefore(':') else target
            out[alias] = embed(table, row, target, hint, inner)
        }
        return JsonObject(out)
    }

    private fun embed(table: String, row: JsonObject, target: String, hint: String?, inner: String): JsonElement {
        foreignKeys.firstOrNull { it.table == table && it.target == target && (hint == null || it.name == hint) }?.let { fk ->
            val ref = table(target).firstOrNull { it["id"] == row[fk.column] } ?: return JsonNull
            return project(target, ref, inner)
        }
        val back = foreignKeys.firstOrNull { it.table == target && it.target == table && (hint == null || it.name == hint) }
            ?: throw RestError(400, "PGRST200", "Could not find a relationship between '$table' and '$target'")
        return JsonArray(table(target).filter { it[back.column] == row["id"] }.map { project(target, it, inner) })
    }

    companion object {
        /** Splits on commas outside parentheses and double quotes, trimming each part. */
        fun splitTopLevel(s: String): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var quoted = false
            val current = StringBuilder()
            for (c in s) {
                when {
                    c == '"' -> { quoted = !quoted; current.append(c) }
                    quoted -> current.append(c)
                    c == '(' -> { depth++; current.append(c) }
                    c == ')' -> { depth--; current.append(c) }
                    c == ',' && depth == 0 -> { parts += current.toString().trim(); current.clear() }
                    else -> current.append(c)
                }
            }
            if (current.isNotBlank()) parts += current.toString().trim()
            return parts.filter { it.isNotEmpty() }
        }

        fun text(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { e != JsonNull }?.content

        fun compareValues(x: JsonElement, y: JsonElement): Int {
            val a = x.jsonPrimitive
            val b = y.jsonPrimitive
            val na = a.doubleOrNull
            val nb = b.doubleOrNull
            return if (!a.isString && !b.isString && na != null && nb != null) na.compareTo(nb) else a.content.compareTo(b.content)
        }
    }
}

/** One row condition of a query. */
fun interface Filter {
    fun matches(row: JsonObject): Boolean

    companion object {
        /** Parses PostgREST's `column=op.value` (and `or=(…)`) query parameters. */
        fun parse(column: String, expression: String): Filter {
            if (column == "or" || column == "and") {
                val inner = Tables.splitTopLevel(expression.removePrefix("(").removeSuffix(")")).map { term ->
                    val dot = term.indexOf('.')
                    parse(term.substring(0, dot), term.substring(dot + 1))
                }
                return if (column == "or") Filter { row -> inner.any { it.matches(row) } }
                else Filter { row -> inner.all { it.matches(row) } }
            }
            if (expression.startsWith("not.")) {
                val positive = parse(column, expression.removePrefix("not."))
                return Filter { row -> !positive.matches(row) }
            }
            val op = expression.substringBefore('.')
            val value = unquote(expression.substringAfter('.'))
            return when (op) {
                "eq" -> Filter { row -> equalsText(row[column], value) }
                "neq" -> Filter { row -> Tables.text(row[column]) != null && !equalsText(row[column], value) }
                "in" -> {
                    val set = Tables.splitTopLevel(value.removePrefix("(").removeSuffix(")")).map(::unquote)
                    Filter { row -> set.any { equalsText(row[column], it) } }
                }
                "is" -> Filter { row ->
                    val cell = row[column]
                    when (value) {
                        "null" -> cell == null || cell == JsonNull
                        else -> (cell as? JsonPrimitive)?.booleanOrNull == value.toBooleanStrictOrNull()
                    }
                }
                "like", "ilike" -> {
                    // Only % and _ act as wildcards here, while PostgREST also reads * as %, so
                    // this stub matches a * literally.
                    val regex = Regex(value.split('%').joinToString(".*") { part ->
                        part.split('_').joinToString(".") { Regex.escape(it) }
                    }, if (op == "ilike") setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL) else setOf(RegexOption.DOT_MATCHES_ALL))
                    Filter { row -> Tables.text(row[column])?.let(regex::matches) == true }
                }
                "gt", "gte", "lt", "lte" -> Filter { row ->
                    val cell = row[column]?.takeIf { it != JsonNull } ?: return@Filter false
                    val c = Tables.compareValues(cell, if (cell.jsonPrimitive.isString) JsonPrimitive(value) else
                        JsonPrimitive(value.toDoubleOrNull() ?: return@Filter false))
                    when (op) { "gt" -> c > 0; "gte" -> c >= 0; "lt" -> c < 0; else -> c <= 0 }
                }
                else -> throw RestError(400, "PGRST100", "unknown operator '$op'")
            }
        }

        private fun unquote(v: String) = if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1) else v

        private fun equalsText(cell: JsonElement?, value: String): Boolean {
            val c = (cell as? JsonPrimitive)?.takeIf { cell != JsonNull } ?: return false
            if (!c.isString) {
                val n = c.doubleOrNull
                val v = value.toDoubleOrNull()
                if (n != null && v != null) return n == v
            }
            return c.content == value
        }
    }
}
