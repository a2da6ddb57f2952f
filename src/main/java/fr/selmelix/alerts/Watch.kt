/*
 * Watches for incoming calls and news in two modes: "client" polls client endpoints with a bearer
 * token, while any other mode sends the WebView's cookie and reads one alerts document cached by
 * refreshSpace. Settings and deduplication state (the seen ids, the per-item counts and the primed
 * flag) share one private SharedPreferences file, and save and disable reset that state when the
 * account or the address changes. On API 26 and above, channels must run before any notification
 * is posted. In non-client mode, refreshSpace must run before ringing and freshNews, because both
 * only read the cached alerts. get reports 401 or 403 as Unauthorized and any other non-2xx status
 * as IOException.
 */
package fr.selmelix.alerts

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Surveille Selmelix, application ouverte comme fermée : appels entrants,
 * nouveautés et notifications correspondantes.
 */
object Watch {
    /**
     * Android keeps a channel's sound and importance as first created, so changing them in
     * channels has no effect on an existing id.
     */
    const val CH_CALLS = "selmelix_calls_v1"
    const val CH_NEWS = "selmelix_news"
    const val CH_WATCH = "selmelix_watch"
    const val ID_WATCH = 4100
    /**
     * ID_CALL is fixed, so a newer call replaces the previous one, and clearCall and disable can
     * cancel it.
     */
    const val ID_CALL = 4101
    const val ID_LOGIN = 4102
    /**
     * Sent to WatchReceiver by the call notification's decline button, with the call id in the
     * "id" extra.
     */
    const val ACTION_DECLINE = "fr.selmelix.alerts.DECLINE"
    /**
     * Carries the in-app path on the launch intent in non-client mode, where no deep link is
     * built.
     */
    const val EXTRA_PATH = "selmelix_path"

    private const val PREFS = "selmelix_watch"

    data class Config(
        val mode: String,
        val base: String,
        val token: String?,
        val organizationId: String?,
        val space: String?,
        val version: String,
        val appName: String,
        val ring: Boolean,
        val notify: Boolean,
    )

    /**
     * path is the in-app route opened when the call notification is tapped, and showCall extends
     * it to build the answer route.
     */
    data class Ringing(val id: String, val title: String, val detail: String, val path: String)

    /**
     * key is the deduplication id, and its hashCode also gives the notification id and the
     * PendingIntent request code in showNews.
     */
    data class News(val key: String, val title: String, val text: String, val path: String)

    /**
     * Thrown by get for HTTP 401 or 403, so callers can tell an expired session from an ordinary
     * network error.
     */
    class Unauthorized : Exception()

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null when the watch is disabled or no base was saved, so null means the watch is
     * off. Calls to getString that have a non-null default return that default for a missing key.
     * The trailing slash is trimmed so that base + "/api/..." never gives a double slash.
     */
    fun config(ctx: Context): Config? {
        val p = prefs(ctx)
        if (!p.getBoolean("enabled", false)) return null
        val base = p.getString("base", null) ?: return null
        return Config(
            mode = p.getString("mode", "client")!!,
            base = base.trimEnd('/'),
            token = p.getString("token", null),
            organizationId = p.getString("org", null),
            space = p.getString("space", null),
            version = p.getString("version", "0")!!,
            appName = p.getString("appName", "Selmelix")!!,
            ring = p.getBoolean("ring", true),
            notify = p.getBoolean("notify", true),
        )
    }

    /**
     * former comes from config, which trims base, while c.base is stored as passed. A caller
     * passing a trailing slash therefore always differs from former and resets the state. A null
     * former (first save or after disable) also resets it.
     */
    fun save(ctx: Context, c: Config) {
        val former = config(ctx)
        prefs(ctx).edit()
            .putBoolean("enabled", true)
            .putString("mode", c.mode)
            .putString("base", c.base)
            .putString("token", c.token)
            .putString("org", c.organizationId)
            .putString("space", c.space)
            .putString("version", c.version)
            .putString("appName", c.appName)
            .putBoolean("ring", c.ring)
            .putBoolean("notify", c.notify)
            .also {
                // Changer de compte ou d'adresse invalide ce qu'on a déjà vu.
                if (former == null ||
                    former.token != c.token ||
                    former.space != c.space ||
                    former.base != c.base
                ) {
                    // With the dedup state cleared and primed set to false, the next freshNews
                    // call records a silent baseline instead of reporting every existing item as
                    // new.
                    it.remove("seen").remove("counts").putBoolean("primed", false)
                }
            }
            .apply()
    }

    /**
     * Drops the token and all dedup state. Only the call notification is cancelled here.
     */
    fun disable(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean("enabled", false)
            .remove("token")
            .remove("seen")
            .remove("counts")
            .putBoolean("primed", false)
            .apply()
        NotificationManagerCompat.from(ctx).cancel(ID_CALL)
    }

    fun channels(ctx: Context) {
        // Channels don't exist below API 26, and the builders there ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)

        val calls = NotificationChannel(
            CH_CALLS,
            "Appels",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Fait sonner le téléphone quand on vous appelle sur Selmelix."
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // Starts at once, then alternates 1000 ms of vibration with 1000 ms of pause.
            vibrationPattern = longArrayOf(0, 1000, 1000)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val news = NotificationChannel(
            CH_NEWS,
            "Nouvelles de Selmelix",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Rendez-vous, réponses de l'assistance, factures, choses à traiter."
        }
        val watch = NotificationChannel(
            CH_WATCH,
            "Prêt à recevoir les appels",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Notification discrète, obligatoire pour que Selmelix puisse sonner " +
                "application fermée."
            setShowBadge(false)
        }
        nm.createNotificationChannels(listOf(calls, news, watch))
    }

    /**
     * Example: in client mode, "/appel?id=7" becomes the deep link "fr.selmelix.app:/appel?id=7",
     * limited to this package. In other modes, the launcher activity is reopened with the path as
     * an extra. If there is no launcher intent, a bare Intent is used.
     */
    fun openIntent(ctx: Context, path: String, mode: String): Intent {
        if (mode == "client") {
            val uri = Uri.parse("fr.selmelix.app:/" + path.trimStart('/'))
            return Intent(Intent.ACTION_VIEW, uri)
                .setPackage(ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent()
        return launch
            .putExtra(EXTRA_PATH, path)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
    }

    /**
     * With FLAG_UPDATE_CURRENT, a second PendingIntent with the same request code replaces the
     * extras of the first. That is why watch, answer, open, decline and login each use a distinct
     * code (1 to 5).
     */
    private fun pending(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            code,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Looks up a drawable named notification_icon at runtime. getIdentifier returns 0 when it is
     * absent, and the app's own icon is used instead.
     */
    private fun icon(ctx: Context): Int {
        @SuppressLint("DiscouragedApi")
        val own = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
        return if (own != 0) own else ctx.applicationInfo.icon
    }

    /** La notification discrète et permanente de la veille. */
    fun watchNotification(ctx: Context, c: Config?): Notification {
        // A null config is treated as client mode, and the tap opens "/" in client mode or the
        // bare launch path otherwise.
        val mode = c?.mode ?: "client"
        return NotificationCompat.Builder(ctx, CH_WATCH)
            .setSmallIcon(icon(ctx))
            .setContentTitle(
                if (mode == "client") "Selmelix peut vous appeler"
                else "${c?.appName ?: "Selmelix"} veille pour vous"
            )
            .setContentText(
                if (mode == "client") {
                    "L’assistance Selmelix peut vous appeler même application fermée."
                } else {
                    "Appels et nouveautés arrivent même application fermée."
                }
            )
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pending(ctx, 1, openIntent(ctx, if (mode == "client") "/" else "", mode)))
            .build()
    }

    // --- Réseau -------------------------------------------------------------

    private fun get(c: Config, path: String): JSONObject {
        // Every path, including thrown exceptions, ends in disconnect. The body must be a JSON
        // object, or JSONObject throws JSONException.
        val conn = URL(c.base + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.useCaches = false
            conn.setRequestProperty("accept", "application/json")

            if (c.mode == "client") {
                conn.setRequestProperty("authorization", "Bearer ${c.token}")
                conn.setRequestProperty("x-selmelix-android-version", c.version)
                c.organizationId?.let { conn.setRequestProperty("x-selmelix-organization", it) }
            } else {
                // On réutilise la session de la WebView, par son cookie.
                CookieManager.getInstance().getCookie(c.base)?.let {
                    conn.setRequestProperty("cookie", it)
                }
                // A null space gives the value "android-".
                conn.setRequestProperty("x-selmelix-app", "android-${c.space.orEmpty()}")
            }

            val code = conn.responseCode
            if (code == 401 || code == 403) throw Unauthorized()
            if (code !in 200..299) throw IOException("HTTP $code")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    fun post(c: Config, path: String, body: JSONObject) {
        // Uses bearer auth whatever the mode. Only the status is checked, so here a 401 surfaces
        // as IOException rather than Unauthorized.
        val conn = URL(c.base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("content-type", "application/json")
            conn.setRequestProperty("authorization", "Bearer ${c.token}")
            conn.setRequestProperty("x-selmelix-android-version", c.version)
            c.organizationId?.let { conn.setRequestProperty("x-selmelix-organization", it) }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Volatile, so an alerts document stored by refreshSpace on one thread is seen by ringing and
     * freshNews on another. It is held only in memory and stays null until refreshSpace succeeds
     * in this process.
     */
    @Volatile
    private var lastAlerts: JSONObject? = null

    /** Appel entrant en train de sonner, ou null. */
    @Throws(Unauthorized::class, IOException::class, JSONException::class)
    fun ringing(c: Config): Ringing? {
        // A call counts only when its status is RINGING and its direction is FROM_SELMELIX.
        // Example: id "c42" gives the path "/appel?id=c42&entrant=1".
        if (c.mode == "client") {
            val call = get(c, "/api/desktop/v1/client/calls").optJSONObject("call") ?: return null
            if (call.optString("status") != "RINGING") return null
            if (call.optString("direction") != "FROM_SELMELIX") return null
            val id = call.getString("id")
            return Ringing(
                id,
                "Selmelix vous appelle",
                "Appel vidéo de l’assistance Selmelix",
                "/appel?id=$id&entrant=1",
            )
        }
        // Any "call" object in the cached alerts counts as ringing, with no status check. A
        // missing id throws JSONException.
        val alerts = lastAlerts ?: return null
        val call = alerts.optJSONObject("call") ?: return null
        return Ringing(
            call.getString("id"),
            call.optString("title", "Appel entrant"),
            call.optString("detail", ""),
            call.optString("href", "/admin/appels"),
        )
    }

    @Throws(Unauthorized::class, IOException::class, JSONException::class)
    fun refreshSpace(c: Config) {
        // The space is URL-encoded, and a null space sends an empty value.
        lastAlerts = get(c, "/api/app/alerts?space=${Uri.encode(c.space.orEmpty())}")
    }

    /** Les nouveautés qu'on n'a pas encore signalées. Le premier relevé est muet. */
    @Throws(Unauthorized::class, IOException::class, JSONException::class)
    fun freshNews(ctx: Context, c: Config): List<News> {
        val p = prefs(ctx)
        val primed = p.getBoolean("primed", false)
        val out = mutableListOf<News>()

        if (c.mode == "client") {
            val root = get(c, "/api/desktop/v1/notifications?historique=1")
            val items = root.optJSONArray("notifications") ?: JSONArray()
            // Seen ids are stored as a JSON array string.
            val seen = JSONArray(p.getString("seen", "[]"))
                .let { a -> (0 until a.length()).map { a.getString(it) }.toMutableSet() }

            for (i in 0 until items.length()) {
                val n = items.getJSONObject(i)
                // Notifications already read are skipped without being recorded, so nothing is
                // reported for them.
                if (!n.isNull("readAt")) continue // déjà lues
                val id = n.getString("id")
                // seen.add is false for an id already known, so each id is reported once. On the
                // unprimed first run, ids are recorded but nothing is returned.
                if (seen.add(id) && primed) {
                    out.add(News(id, n.optString("title"), n.optString("message"), "/notifications"))
                }
            }
            // toMutableSet keeps insertion order, with stored ids first and new ones appended, so
            // takeLast keeps the newest 300. Example: 290 stored plus 15 new drops the 5 oldest.
            p.edit()
                .putString("seen", JSONArray(seen.toList().takeLast(300)).toString())
                .putBoolean("primed", true)
                .apply()
        } else {
            // When lastAlerts is null, items is empty, and counts is then overwritten with an
            // empty object.
            val items = lastAlerts?.optJSONArray("items") ?: JSONArray()
            val counts = JSONObject(p.getString("counts", "{}"))
            val next = JSONObject()

            for (i in 0 until items.length()) {
                val a = items.getJSONObject(i)
                val id = a.getString("id")
                // An item without a count is taken as 1.
                val count = a.optInt("count", 1)
                next.put(id, count)
                // An item is reported only when its count grows. Example: stored 2 and now 3 is
                // reported, while stored 3 and now 2 is not, but 2 is stored. Items missing from
                // this run drop out of next, so if they come back with a positive count they are
                // reported again.
                if (primed && count > counts.optInt(id, 0)) {
                    out.add(News(id, a.optString("title"), a.optString("detail", ""), a.optString("href", "")))
                }
            }
            p.edit().putString("counts", next.toString()).putBoolean("primed", true).apply()
        }

        // At most 4 items are returned, and the rest are already recorded as seen. Example: 6 new
        // items give 4 notifications, and the other 2 are never shown.
        return out.take(4)
    }

    // --- Notifications ------------------------------------------------------

    fun showNews(ctx: Context, c: Config, n: News) {
        // Skipped when the user turned news off in the config, or notifications are blocked
        // system-wide.
        if (!c.notify || !NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        val note = NotificationCompat.Builder(ctx, CH_NEWS)
            .setSmallIcon(icon(ctx))
            .setContentTitle(n.title)
            .setContentText(n.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.text))
            .setAutoCancel(true)
            .setContentIntent(pending(ctx, n.key.hashCode(), openIntent(ctx, n.path, c.mode)))
            .build()
        try {
            // Masking the hash keeps the id non-negative within 28 bits, and the same key replaces
            // its earlier notification. The request code above uses the unmasked hash.
            NotificationManagerCompat.from(ctx).notify(n.key.hashCode() and 0x0FFFFFFF, note)
        } catch (_: SecurityException) {
            // Autorisation refusée : on n'insiste pas.
        }
    }

    fun showCall(ctx: Context, c: Config, r: Ringing) {
        // In client mode, "&repondre=1" is appended, which relies on ringing's path already
        // holding "?id=". In other modes, "?" or "&" is chosen. Example: "/admin/appels" with id
        // "a b" gives "/admin/appels?decrocher=a%20b".
        val answer = pending(
            ctx, 2,
            openIntent(
                ctx,
                if (c.mode == "client") "${r.path}&repondre=1"
                else "${r.path}${if (r.path.contains("?")) "&" else "?"}decrocher=${Uri.encode(r.id)}",
                c.mode,
            ),
        )
        // The same intent serves both the full-screen launch and a normal tap.
        val open = pending(ctx, 3, openIntent(ctx, r.path, c.mode))
        // Fixed request code 4 with UPDATE_CURRENT means the decline broadcast always carries the
        // latest call's id.
        val decline = PendingIntent.getBroadcast(
            ctx,
            4,
            Intent(ctx, WatchReceiver::class.java).setAction(ACTION_DECLINE).putExtra("id", r.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Example: "Appel de X" gives the caller name "X", and a blank remainder falls back to
        // "Selmelix".
        val who = r.title.removePrefix("Appel de ").ifBlank { "Selmelix" }
        val caller = Person.Builder().setName(who).setImportant(true).build()

        // The notification is ongoing, so it can't be swiped away. It is cancelled after 90 s, and
        // FLAG_INSISTENT repeats the ringtone until it is cancelled or tapped.
        val note = NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(icon(ctx))
            .setContentTitle(r.title)
            .setContentText(r.detail)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioManager.STREAM_RING,
            )
            .setVibrate(longArrayOf(0, 1000, 1000))
            // Écran d'appel en plein écran, y compris sur l'écran verrouillé.
            .setFullScreenIntent(open, true)
            .setContentIntent(open)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .setTimeoutAfter(90_000)
            .build()
            .apply { flags = flags or NotificationCompat.FLAG_INSISTENT }

        try {
            // A SecurityException, raised when the notification permission is missing, is
            // swallowed, so no call alert appears.
            NotificationManagerCompat.from(ctx).notify(ID_CALL, note)
        } catch (_: SecurityException) {
            // Autorisation refusée : on n'insiste pas.
        }
    }

    /**
     * Removes the call notification, which stops its insistent ringing.
     */
    fun clearCall(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(ID_CALL)
    }

    /**
     * Unlike showNews, this ignores c.notify, and the fixed ID_LOGIN means repeated reminders
     * replace each other.
     */
    fun showLogin(ctx: Context, c: Config) {
        val note = NotificationCompat.Builder(ctx, CH_NEWS)
            .setSmallIcon(icon(ctx))
            .setContentTitle("Reconnectez-vous à ${c.appName}")
            .setContentText(
                "Votre connexion a expiré : ouvrez l’application pour continuer à recevoir les appels."
            )
            .setAutoCancel(true)
            .setContentIntent(
                pending(ctx, 5, openIntent(ctx, if (c.mode == "client") "/" else "", c.mode))
            )
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(ID_LOGIN, note)
        } catch (_: SecurityException) {
        }
    }
}
