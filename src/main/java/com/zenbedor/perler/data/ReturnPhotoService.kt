/*
 * Loads one page of comments on a note and turns those carrying at least one http or https image
 * into return photos. fetchPage builds the query URL with a page size of 20 and passes the
 * response body to parsePage, which checks the success flag, reads the paging numbers and walks
 * the comment list. collectPhotos recurses into replies and appends to one shared list, so a
 * reply's photos follow its parent's. Entries repeating an id are then dropped, keeping the first.
 */
package com.zenbedor.perler.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ReturnPhotoService {
    suspend fun fetchPage(noteId: String, page: Int): ReturnPhotoPage {
        val url = AppConfig.buildUrl(
            "https://api.beadapp.example/app/perler/comment.php",
            mapOf(
                "act" to "newlist",
                "noteid" to noteId,
                "pagenum" to page.toString(),
                "pagesize" to "20"
            )
        )
        return parsePage(ApiClient.httpGet(url))
    }

    fun parsePage(json: String): ReturnPhotoPage {
        val root = JSONObject(json)
        // Any success value other than "ok", including a missing one, throws
        // IllegalStateException.
        if (root.optString("success") != "ok") error("返图加载失败，请稍后重试")
        val result = root.getJSONObject("result")
        val photos = mutableListOf<ReturnPhoto>()
        collectPhotos(result.getJSONArray("list"), photos)
        // pages may be 0 for an empty result, while a reported current page of 0 becomes 1.
        return ReturnPhotoPage(
            pages = result.optInt("pages", 1).coerceAtLeast(0),
            currentPage = result.optInt("currentpage", 1).coerceAtLeast(1),
            list = photos.distinctBy { it.id }
        )
    }

    private fun collectPhotos(comments: JSONArray, photos: MutableList<ReturnPhoto>) {
        for (index in 0 until comments.length()) {
            val comment = comments.optJSONObject(index) ?: continue
            val images = comment.optJSONArray("images")
            val urls = mutableListOf<NoteImage>()
            if (images != null) {
                for (imageIndex in 0 until images.length()) {
                    val image = images.optJSONObject(imageIndex) ?: continue
                    val url = imageUrl(image, "url") ?: continue
                    urls += NoteImage(url, image.optInt("w"), image.optInt("h"))
                }
            }
            // The flat image_url field is read only when the images array gave no usable URL.
            if (urls.isEmpty()) {
                imageUrl(comment, "image_url")?.let {
                    urls += NoteImage(it, comment.optInt("image_w"), comment.optInt("image_h"))
                }
            }
            if (urls.isNotEmpty()) {
                // Only the source is lowercased, so source "APP" with id 7 gives "app-7"; a blank
                // or null source becomes "app".
                val source = text(comment, "source").takeIf { it.isNotBlank() } ?: "app"
                photos += ReturnPhoto(
                    id = "${source.lowercase(Locale.ROOT)}-${comment.optString("id", "0")}",
                    content = text(comment, "content"),
                    images = urls.distinctBy { it.url }
                )
            }
            comment.optJSONArray("replies")?.let { collectPhotos(it, photos) }
        }
    }

    private fun text(obj: JSONObject, key: String): String =
        if (obj.isNull(key)) "" else obj.optString(key, "")

    private fun imageUrl(obj: JSONObject, key: String): String? =
        text(obj, key).trim().takeIf { it.startsWith("https://") || it.startsWith("http://") }
}
