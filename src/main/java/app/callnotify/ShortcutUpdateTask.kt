/*
 * Refreshes or clears dynamic shortcuts, depending on mode: 0 rebuilds them from the stored
 * category JSON, and any other value removes every dynamic shortcut. As a () -> Unit it can be
 * passed to ShortcutHelper.runOnMainThread. The built-in categories are used when the stored data
 * is missing, cannot be parsed, or has no valid entry.
 */
package app.callnotify

class ShortcutUpdateTask(
    private val context: android.content.Context,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val appContext = context.applicationContext
                val prefs = context.getSharedPreferences(ShortcutHelper.PREFS_NAME, android.content.Context.MODE_PRIVATE)
                // The expected shape is like [{"id":"4","name":"Veg","imageUrl":"..."}].
                val raw = prefs.getString(ShortcutHelper.PREF_CATEGORIES, null)
                val categories =
                    if (raw == null) {
                        ShortcutHelper.categoryMaps()
                    } else {
                        try {
                            val json = org.json.JSONArray(raw)
                            val parsed =
                                buildList {
                                    for (i in 0 until json.length()) {
                                        val obj = json.getJSONObject(i)
                                        val id = obj.optString("id")
                                        val name = obj.optString("name")
                                        // optString returns "" for missing keys, so entries
                                        // lacking an id or a name are skipped; imageUrl is kept
                                        // but never read by updateDynamicShortcuts.
                                        if (id.isNotBlank() && name.isNotBlank()) {
                                            add(
                                                buildMap {
                                                    put("id", id)
                                                    put("name", name)
                                                    obj.optString("imageUrl").takeIf { it.isNotBlank() }?.let { put("imageUrl", it) }
                                                },
                                            )
                                        }
                                    }
                                }
                            // For example, [{"id":"4"}] parses to an empty list, so the defaults
                            // are used.
                            if (parsed.isEmpty()) ShortcutHelper.categoryMaps() else parsed
                        } catch (e: Exception) {
                            // Malformed JSON or a non-object element throws, and the built-in
                            // defaults are used instead.
                            ShortcutHelper.categoryMaps()
                        }
                    }
                ShortcutHelper.updateDynamicShortcuts(appContext, categories)
            }
            else -> {
                try {
                    val mgr = context.getSystemService(android.content.pm.ShortcutManager::class.java)
                    // Removes every dynamic shortcut, including search; any failure is swallowed.
                    mgr.removeAllDynamicShortcuts()
                } catch (e: Exception) {
                }
            }
        }
    }
}
