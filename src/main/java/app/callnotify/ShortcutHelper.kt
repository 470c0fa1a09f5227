/*
 * Publishes launcher dynamic shortcuts: one for each built-in category plus one for search. Each
 * shortcut is an ACTION_VIEW intent for an https shop link aimed explicitly at MainActivity, so
 * DeepLinkHandler can route it. The built-in categories list fixes which shortcuts exist and their
 * ids and icons. A passed list of id/name maps only overrides their labels. The object also holds
 * the preference names read by ShortcutUpdateTask and a main-thread runner.
 */
package app.callnotify

import android.os.Handler
import android.os.Looper
import com.mixiltd.user.MainActivity
import com.mixiltd.user.R

/**
 * A built-in shortcut entry; id is used in both the shortcut id and the deep-link path, and
 * iconRes is a drawable resource.
 */
data class CategoryItem(
    val id: String,
    val name: String,
    val iconRes: Int,
)

object ShortcutHelper {
    private val mainHandler = Handler(Looper.getMainLooper())
    val categoryIds = listOf("3", "4", "18")
    val categories = listOf(
        CategoryItem("4", "خضروات", R.drawable.spotlight_category_4),
        CategoryItem("3", "الفواكه", R.drawable.spotlight_category_3),
        CategoryItem("18", "اللحوم", R.drawable.spotlight_category_18),
    )

    /**
     * Default label source when no stored list is usable; it uses the same id/name key shape as
     * the stored data.
     */
    fun categoryMaps(): List<Map<String, String>> =
        categories.map { mapOf("id" to it.id, "name" to it.name) }

    /**
     * Runs the action at once when already on the main looper; otherwise posts it to run later on
     * the main thread.
     */
    fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }

    fun updateDynamicShortcuts(
        context: android.content.Context,
        categories: List<Map<String, String>>,
    ) {
        try {
            val shortcutManager = context.getSystemService(android.content.pm.ShortcutManager::class.java)
            val dynamicShortcuts = buildList {
                // this@ShortcutHelper is needed because the parameter named categories shadows the
                // object's list; shortcuts follow the built-in order 4, 3, 18, then search.
                this@ShortcutHelper.categories.forEach { item ->
                    add(buildCategoryShortcut(context, item, categories))
                }
                add(buildSearchShortcut(context))
            }
            // Assignment replaces the whole dynamic set; any exception in this block is swallowed,
            // so callers never see a failure.
            shortcutManager.dynamicShortcuts = dynamicShortcuts
        } catch (e: Exception) {
        }
    }

    private fun buildCategoryShortcut(
        context: android.content.Context,
        item: CategoryItem,
        categories: List<Map<String, String>>,
    ): android.content.pm.ShortcutInfo {
        // Matches by id, so passed entries whose ids are not built-in are ignored; a missing or
        // blank name falls back to the built-in name.
        val dynamic = categories.firstOrNull { it["id"] == item.id }
        val label = dynamic?.get("name")?.takeIf { it.isNotBlank() } ?: item.name
        val deepLink = "https://shop.example/category/${item.id}"
        val shareDeepLink = android.net.Uri.parse(deepLink).buildUpon().appendQueryParameter("name", label).build()
        val intent =
            android.content.Intent(android.content.Intent.ACTION_VIEW, shareDeepLink).apply {
                // The explicit class keeps the link inside this app; CLEAR_TOP with SINGLE_TOP
                // reuses an existing MainActivity instead of stacking a new one.
                setClass(context, MainActivity::class.java)
                addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        // The id "category_<id>" is stable for each built-in category, so repeated updates replace
        // shortcuts rather than duplicate them.
        return android.content.pm.ShortcutInfo.Builder(context, "category_${item.id}")
            .setShortLabel(shortenLabel(label))
            .setLongLabel(label)
            .setIcon(android.graphics.drawable.Icon.createWithResource(context, item.iconRes))
            .setIntent(intent)
            .build()
    }

    private fun buildSearchShortcut(context: android.content.Context): android.content.pm.ShortcutInfo {
        val deepLink = "https://shop.example/search"
        val intent =
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(deepLink)).apply {
                setClass(context, MainActivity::class.java)
                addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        return android.content.pm.ShortcutInfo.Builder(context, "search")
            .setShortLabel(shortenLabel("بحث"))
            .setLongLabel("بحث عن منتجات")
            .setIcon(android.graphics.drawable.Icon.createWithResource(context, R.drawable.mixi_green))
            .setIntent(intent)
            .build()
    }

    private fun shortenLabel(label: String): String {
        val maxLength = 10
        // Labels of up to 10 characters are kept; a 12-character label becomes its first 9
        // characters plus "…", which is 10 in total.
        return if (label.length <= maxLength) label else label.take(maxLength - 1) + "…"
    }

    /**
     * ShortcutUpdateTask reads a JSON array stored under PREF_CATEGORIES in this preference file.
     */
    const val PREFS_NAME = "mixi_shortcuts_v1"
    const val PREF_CATEGORIES = "categories"
}
