package com.zenbedor.perler.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** Decodes a query string or an application/x-www-form-urlencoded body into its fields. */
internal fun formFields(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

/**
 * Reads a multipart/form-data body. Text parts become their UTF-8 value; a part with a filename
 * (the report's image) becomes its byte count, which is what a test can check.
 */
internal fun multipartFields(exchange: HttpExchange): Map<String, String> {
    val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) return emptyMap()
    // ISO-8859-1 maps each byte to one char, so binary parts keep their length and bytes.
    val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
    val fields = linkedMapOf<String, String>()
    for (part in body.split("--$boundary")) {
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        fields[name] = if ("filename=" in head) value.length.toString()
        else String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }
    return fields
}
