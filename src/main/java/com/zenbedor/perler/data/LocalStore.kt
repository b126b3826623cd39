/*
 * Persists the app's local user state in one private SharedPreferences file: privacy consent,
 * favorite notes, per-source work history and recent search keywords. Each list is stored as a
 * JSON array string under its own key. Every mutator reads and parses the whole list, edits it in
 * memory, serializes it back and saves it with apply(), so the write itself is asynchronous. Lists
 * are kept newest first by inserting at index 0. History entries are keyed by the stableId of
 * their source string rather than by a supplied id.
 */
package com.zenbedor.perler.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object LocalStore {
    private const val prefsName = "perler_android"
    private const val privacyPolicyRevision = 2

    /**
     * Consent counts only if the stored revision is at least privacyPolicyRevision, so a user who
     * agreed under revision 1 reads as not agreed and must accept again.
     */
    fun hasAgreedPrivacy(context: Context): Boolean =
        prefs(context).getBoolean("has_agreed_privacy", false) &&
            prefs(context).getInt("privacy_policy_revision", 0) >= privacyPolicyRevision

    fun setPrivacyAgreed(context: Context) {
        prefs(context).edit()
            .putBoolean("has_agreed_privacy", true)
            .putInt("privacy_policy_revision", privacyPolicyRevision)
            .apply()
    }

    /**
     * A missing key falls back to an empty array, and corrupt stored data yields an empty list
     * rather than an exception.
     */
    fun favorites(context: Context): List<NoteInfo> {
        val raw = prefs(context).getString("favorites", "[]").orEmpty()
        return raw.toNoteListFromStorage()
    }

    fun isFavorite(context: Context, id: String): Boolean = favorites(context).any { it.id == id }

    /**
     * Returns true when the note was added and false when it was removed. Every stored entry with
     * a matching id is removed, and a new favorite goes to the front.
     */
    fun toggleFavorite(context: Context, note: NoteInfo): Boolean {
        val list = favorites(context).toMutableList()
        val removed = list.removeAll { it.id == note.id }
        if (!removed) {
            list.add(0, note)
        }
        prefs(context).edit().putString("favorites", JSONArray(list.map { it.toJson() }).toString()).apply()
        return !removed
    }

    fun histories(context: Context): List<PerlerHistory> {
        val raw = prefs(context).getString("histories", "[]").orEmpty()
        return raw.toHistoryList()
    }

    /**
     * Blank sources are ignored. Otherwise the entry for this source moves to the front with a
     * fresh timestamp. Completion stays true once set, a blank title keeps the old title or falls
     * back to the default, and the accumulated duration carries over unchanged.
     */
    fun recordHistory(context: Context, source: String?, title: String, completed: Boolean) {
        if (source.isNullOrBlank()) return
        val id = stableId(source)
        val old = histories(context).firstOrNull { it.id == id }
        val list = histories(context)
            .filterNot { it.id == id }
            .toMutableList()
        list.add(0, PerlerHistory(id, title.ifBlank { old?.title ?: "自由拼豆" }, source, completed || old?.completed == true, System.currentTimeMillis(), old?.totalDurationSeconds ?: 0L))
        prefs(context).edit().putString("histories", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    /**
     * Uses the same merge as recordHistory but adds this session's time to the running total.
     * Negative durations count as zero, so 120 stored seconds plus a -5 session stay at 120.
     */
    fun recordPerlerSession(context: Context, source: String?, title: String, durationSeconds: Long, completed: Boolean) {
        if (source.isNullOrBlank()) return
        val id = stableId(source)
        val old = histories(context).firstOrNull { it.id == id }
        val list = histories(context)
            .filterNot { it.id == id }
            .toMutableList()
        list.add(
            0,
            PerlerHistory(
                id,
                title.ifBlank { old?.title ?: "自由拼豆" },
                source,
                completed || old?.completed == true,
                System.currentTimeMillis(),
                (old?.totalDurationSeconds ?: 0L) + durationSeconds.coerceAtLeast(0)
            )
        )
        prefs(context).edit().putString("histories", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    fun searchHistory(context: Context): List<String> {
        val json = JSONArray(prefs(context).getString("search_history", "[]"))
        // Blank entries are dropped when the list is read.
        return (0 until json.length()).mapNotNull { json.optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * Keeps at most 12 distinct trimmed keywords, newest first. Adding " cat " when "cat" is third
     * moves it to the front without duplicating it.
     */
    fun addSearchHistory(context: Context, keyword: String) {
        val clean = keyword.trim()
        if (clean.isBlank()) return
        val list = searchHistory(context).toMutableList()
        list.remove(clean)
        list.add(0, clean)
        prefs(context).edit().putString("search_history", JSONArray(list.take(12)).toString()).apply()
    }

    fun clearSearchHistory(context: Context) {
        prefs(context).edit().remove("search_history").apply()
    }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // djb2 hash over the UTF-8 bytes, rendered as unsigned hex
    fun stableId(source: String): String {
        var hash = 5381L
        // Bytes are signed, so non-ASCII bytes subtract, and Long overflow wraps silently. For "a"
        // the hash is 5381*33+97 = 177670, rendered as "2b606".
        source.encodeToByteArray().forEach { b -> hash = ((hash shl 5) + hash) + b }
        return hash.toULong().toString(16)
    }

    fun NoteInfo.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("w", w)
            .put("h", h)
            .put("count", count)
            .put("url", url)
            .put("istop", istop)

    fun PerlerHistory.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("source", source)
            .put("completed", completed)
            .put("updatedAt", updatedAt)
            .put("totalDurationSeconds", totalDurationSeconds)

    /**
     * Non-object elements are skipped and absent dimensions default to 1, so a stored {"id":"x"}
     * becomes a 1x1 note with count 0.
     */
    fun String.toNoteListFromStorage(): List<NoteInfo> = runCatching {
        val json = JSONArray(this)
        (0 until json.length()).mapNotNull { i ->
            val item = json.optJSONObject(i) ?: return@mapNotNull null
            NoteInfo(
                id = item.optString("id"),
                title = item.optString("title"),
                w = item.optInt("w", 1),
                h = item.optInt("h", 1),
                count = item.optInt("count", 0),
                url = item.optString("url"),
                istop = item.optInt("istop", 0)
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Field names must match PerlerHistory.toJson. An absent title reads back as the same default
     * title that recordHistory uses.
     */
    fun String.toHistoryList(): List<PerlerHistory> = runCatching {
        val json = JSONArray(this)
        (0 until json.length()).mapNotNull { i ->
            val item = json.optJSONObject(i) ?: return@mapNotNull null
            PerlerHistory(
                id = item.optString("id"),
                title = item.optString("title", "自由拼豆"),
                source = item.optString("source"),
                completed = item.optBoolean("completed", false),
                updatedAt = item.optLong("updatedAt", 0),
                totalDurationSeconds = item.optLong("totalDurationSeconds", 0)
            )
        }
    }.getOrDefault(emptyList())
}
