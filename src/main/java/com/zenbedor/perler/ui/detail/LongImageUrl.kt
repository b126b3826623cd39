package com.zenbedor.perler.ui.detail

// "long" as its own token in the path (a folder, or a name part split by _ - or .), e.g.
// ".../long/a.jpg" or ".../a_long.png"; the query is ignored so resize parameters don't matter.
private val LongImageMarker = Regex("(^|[/_.-])long([/_.-]|$)", RegexOption.IGNORE_CASE)

/** Tall pattern images are uploaded with a "long" marker in the path; only those open the viewer. */
fun String.isLongImageUrl(): Boolean = LongImageMarker.containsMatchIn(substringBefore('?').substringBefore('#'))
