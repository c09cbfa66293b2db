/*
 * Runs one of several small jobs picked by kind, mostly for a live voice-chat session and an
 * in-app update prompt. Kind 1 builds the update dialog in code and stores it in the shared
 * AppState so a later run can dismiss it first. Kind 3 gets a session token from the backend,
 * configures the LiveVoiceSession from the reply, starts its sender and playback threads and then
 * opens the stream. Kind 2 answers the session's tool calls: the backend search is tried first,
 * then Bing, DuckDuckGo and Wikipedia, each used only when the one before returned an empty
 * string. The remaining kinds forward a share URL, settle a WebView permission request, register a
 * callback, run a task and release its runner, or apply a typeface.
 */
package app.voice

import common.IoUtils
import R.DialogClickListener
import R.DownloadClickListener
import R.LiveVoiceSession
import R.MessageDisplayer
import R.UpdateInfo
import R.VoiceSessionRunnable
import app.support.CallbackRunner
import base.LifecycleHook
import update.AppState
import app.common.FontCallback
import com.galratro.app.MainActivity
import com.galratro.app.R
import androidx.activity.OnBackInvokedObserver
import androidx.activity.OnBackPressedDispatcher
import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.PermissionRequest
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Random

/**
 * Runnable whose work is chosen by [kind]; [target] and [argument] carry the
 * objects that work needs.
 */
class VoiceTask(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Runnable {

    /**
     * Each branch casts target and argument to the types its kind expects, so a VoiceTask built
     * with a mismatched kind fails with ClassCastException here, on whatever thread runs it.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // On API 28 and later the main-looper handler comes from Handler.createAsync;
                // older versions use a plain Handler on the same looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // The delay is 5000 plus a random 0–999 ms, so DelayedTask runs between 5.000 and
                // 5.999 seconds later; coerceAtLeast(1) keeps the nextInt bound positive.
                handler.postDelayed(
                    DelayedTask(argument as Context, 0),
                    (Random().nextInt(1000.coerceAtLeast(1)) + 5000).toLong(),
                )
            }
            // Builds and shows the update prompt for the UpdateInfo in argument, using the
            // activity and the dialog state kept in AppState.
            1 -> {
                val state = target as AppState
                val activity = state.activity
                // Showing a dialog on a finishing or destroyed activity would fail, so the prompt
                // is dropped in that case. Before a new dialog is built, any earlier prompt is
                // dismissed and the promptShown flag is cleared.
                if (activity.isFinishing || activity.isDestroyed) return
                state.promptDialog?.dismiss()
                state.promptShown.set(false)

                // Every size below is written in dp and multiplied by density, then truncated to
                // pixels; at density 2.75, for example, the 22 dp side padding becomes 60 px (60.5
                // truncated).
                val d = activity.resources.displayMetrics.density
                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    setPadding((22 * d).toInt(), (20 * d).toInt(), (22 * d).toInt(), (18 * d).toInt())
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#0F172A"))
                        cornerRadius = 22f * d
                        setStroke((1 * d).toInt(), Color.parseColor("#4D60A5FA"))
                    }
                }
/* header: icon + title + subtitle */
                val header = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val icon = ImageView(activity)
                icon.setImageResource(R.drawable.artin_logo)
                icon.layoutParams = LinearLayout.LayoutParams(
                    (42 * d).toInt(),
                    (42 * d).toInt(),
                )
                val headerText = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ).also { it.marginStart = (12 * d).toInt() }
                }
                headerText.addView(TextView(activity).apply {
                    text = "نسخه جدید Artin AI آماده است"
                    setTextColor(Color.parseColor("#F8FAFC"))
                    textSize = 16.5f
                    setTypeface(typeface, Typeface.BOLD)
                    textDirection = View.TEXT_DIRECTION_RTL
                })
                headerText.addView(TextView(activity).apply {
                    text = "بروزرسانی با یک کلیک — بدون حذف اطلاعات و لاگین"
                    setTextColor(Color.parseColor("#93C5FD"))
                    textSize = 12f
                    textDirection = View.TEXT_DIRECTION_RTL
                })
                header.addView(icon)
                header.addView(headerText)
                root.addView(header)

/* changelog block */
                val info = argument as UpdateInfo
                // The changelog box is added only when there are entries. Each entry becomes its
                // own "• " line, so ["A", "B"] is shown as "• A\n• B".
                if (info.changelog.isNotEmpty()) {
                    val changelogBox = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutDirection = View.LAYOUT_DIRECTION_RTL
                        val px = (10 * d).toInt()
                        setPadding((12 * d).toInt(), px, (12 * d).toInt(), px)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).also { it.topMargin = (14 * d).toInt() }
                        background = GradientDrawable().apply {
                            setColor(Color.parseColor("#1A1E293B"))
                            cornerRadius = 14f * d
                            setStroke((1 * d).toInt(), Color.parseColor("#2E60A5FA"))
                        }
                    }
                    changelogBox.addView(TextView(activity).apply {
                        text = "تغییرات این نسخه:"
                        setTextColor(Color.parseColor("#7DD3FC"))
                        textSize = 12.5f
                        setTypeface(typeface, Typeface.BOLD)
                        textDirection = View.TEXT_DIRECTION_RTL
                    })
                    changelogBox.addView(TextView(activity).apply {
                        text = info.changelog.joinToString("\n") { "• $it" }
                        setTextColor(Color.parseColor("#E2E8F0"))
                        textSize = 13f
                        setLineSpacing(4f * d, 1f)
                        textDirection = View.TEXT_DIRECTION_RTL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).also { it.topMargin = (6 * d).toInt() }
                    })
                    root.addView(changelogBox)
                }

/* status + progress slot (hidden initially) */
                val status = TextView(activity).apply {
                    text = ""
                    setTextColor(Color.parseColor("#7DD3FC"))
                    textSize = 12.5f
                    textDirection = View.TEXT_DIRECTION_RTL
                    visibility = View.GONE
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).also { it.topMargin = (14 * d).toInt() }
                }
                val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progress = 0
                    visibility = View.GONE
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (10 * d).toInt(),
                    ).also { it.topMargin = (6 * d).toInt() }
                }
                // The status text and progress bar start out GONE and are passed, together with
                // the buttons and the dialog, to DownloadClickListener; the dialog itself never
                // makes them visible.
                root.addView(status).also { root.addView(progress) }

/* button row */
                val actionRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).also { it.topMargin = (18 * d).toInt() }
                }
                // A forced update makes the dialog non-cancelable and hides the "later" button, so
                // the only way to close it is through the listeners.
                val cancelable = !info.forceUpdate
                val dlg = AlertDialog.Builder(activity)
                    .setView(root)
                    .setCancelable(cancelable)
                    .create()
                // The window background is made transparent so the rounded, stroked root drawable
                // is the only visible frame.
                dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

                val later = Button(activity).apply {
                    text = "فعلاً نه"
                    isAllCaps = false
                    setTextColor(Color.parseColor("#94A3B8"))
                    setBackgroundColor(Color.TRANSPARENT)
                    visibility = if (info.forceUpdate) View.GONE else View.VISIBLE
                    // The dialog is created before the buttons because both click listeners take
                    // it as an argument.
                    setOnClickListener(DialogClickListener(state, 0, dlg))
                }
                val update = Button(activity).apply {
                    text = "بروزرسانی با یک کلیک"
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    background = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(
                            Color.parseColor("#2563EB"),
                            Color.parseColor("#7C3AED"),
                        ),
                    ).also { it.cornerRadius = 12f * d }
                    setPadding(
                        (18 * d).toInt(),
                        (8 * d).toInt(),
                        (18 * d).toInt(),
                        (8 * d).toInt(),
                    )
                    // The update listener gets the button itself, the later button, the status and
                    // progress views, the state and the info, so it can work with the whole
                    // dialog.
                    setOnClickListener(DownloadClickListener(this, later, status, progress, state, info, dlg))
                }
                actionRow.addView(later)
                actionRow.addView(update)
                root.addView(actionRow)
                // The dialog is kept in AppState so the next kind-1 run can dismiss it before it
                // builds a new one.
                state.promptDialog = dlg
                dlg.show()
            }
            2 -> handleToolCalls()
            3 -> {
                // Kind 3 connects a LiveVoiceSession, with argument as the requested model name.
                val session = target as LiveVoiceSession
                val model = argument as String
                var voiceName = "Kore"
                var needsAppOpen = false
                try {
                    val prefs = session.service.applicationContext
                        .getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE)
                    // The voice comes from shared preferences; a missing, null or blank value is
                    // replaced by the built-in default voice.
                    voiceName = prefs.getString("live_voice", "Kore") ?: "Kore"
                    if (voiceName.isBlank()) voiceName = "Kore"
                    val request = JSONObject().apply {
                        put("action", "gemini_live_token")
                        put("voice", voiceName)
                        put("model", model)
                        put("thinking_level", "LOW")
                        put("client", "web")
                    }
                    val data = session.postJson(request, 15000, 25000)
                    // A reply without ok=true ends the session. The message shown is the server's
                    // error text, or a Persian default when there is none.
                    if (!data.optBoolean("ok", false)) {
                        val message =
                            data.optString("error", "خطا در اتصال به سرویس ویس چت")
                        // The needsAppOpen flag becomes true when the server sets needs_app_open or
                        // the message contains either of two Persian words or "401". It is passed
                        // to MessageDisplayer together with the message.
                        needsAppOpen = data.optBoolean("needs_app_open", false) ||
                            message.contains("وارد", false) ||
                            message.contains("منقضی", false) ||
                            message.contains("401", false)
                        // The message is posted to the session's main handler rather than shown
                        // here, because this branch runs off the UI thread's normal path.
                        session.mainHandler.post(MessageDisplayer(session, message, needsAppOpen))
                        session.stop(true)
                        return
                    }

                    val token = data.optString("token")
                    val wsUrl = data.optString("websocket_url")
                    // Both the token and the websocket URL are needed to build the endpoint, so a
                    // reply missing either one is reported as invalid and the session is stopped.
                    if (token.isBlank() || wsUrl.isBlank()) {
                        LiveVoiceSession.showMessage(
                            session,
                            "پاسخ سرور برای ویس چت معتبر نبود",
                        )
                        session.stop(true)
                        return
                    }

                    // The server may replace the model; a missing or blank model in the reply
                    // keeps the requested one.
                    session.modelName = data.optString("model", model)
                        .ifBlank { model }
                    data.optString("model_label", "Gemini 4 Live")
                    // heartbeatEnabled defaults to true when the reply has no metered_for_free
                    // field.
                    session.heartbeatEnabled = data.optBoolean("metered_for_free", true)
                    // remainingSeconds is null when the field is absent or JSON null, since isNull
                    // is true in both cases, and also when the value is negative; 300 stays 300,
                    // while -5 becomes null through takeIf.
                    session.remainingSeconds =
                        if (data.isNull("live_voice_remaining_sec")) {
                            null
                        } else {
                            data.optLong("live_voice_remaining_sec", -1L).takeIf { it >= 0 }
                        }
                    // When the server reports a quota switch, its own message is shown, or a
                    // Persian default when none is given.
                    if (data.optBoolean("quota_switched_to_25", false)) {
                        val switchMessage = data.optString(
                            "quota_switch_message",
                            "زمان رایگان Live 4 تمام شد — انتقال خودکار به Gemini 2.5 Live",
                        )
                        LiveVoiceSession.showMessage(session, switchMessage)
                    }
                    // The voice from the server wins over the local choice; if it is blank, the
                    // built-in default voice is used.
                    val finalVoice = data.optString("voice", voiceName).ifBlank { "Kore" }
                    val thinkingConfig = data.optJSONObject("thinking_config")
                    val webSearch = data.optBoolean("web_search", true)
                    // The token is URL-encoded before it is appended as a query parameter, so
                    // characters such as + or / in it survive the trip.
                    val endpoint = "$wsUrl?access_token=${URLEncoder.encode(token, "UTF-8")}"
                    val setupMessage = session.buildSetupMessage(
                        session.modelName, finalVoice, thinkingConfig, webSearch,
                    )
                    // The sender thread (VoiceSessionRunnable kind 6) and the playback thread
                    // (kind 7) are started and stored on the session before openStream is called.
                    val sender = Thread(VoiceSessionRunnable(session, 6), "ArtinLiveVoiceSender")
                    sender.start(); session.senderThread = sender
                    val playback = Thread(VoiceSessionRunnable(session, 7), "ArtinLiveVoicePlay")
                    playback.start(); session.playbackThread = playback
                    session.openStream(endpoint, setupMessage)
                    return
                } catch (e: Exception) {
                    // An error message is shown only while the session is still active, so a
                    // session stopped on purpose does not report a connection error.
                    if (session.active.get()) {
                        LiveVoiceSession.showMessage(
                            session,
                            "خطای اتصال: " + (e.localizedMessage ?: "اتصال برقرار نشد"),
                        )
                    }
                } finally {
                    session.stop(true)
                }
            }
            4 -> {
                val activity = target as MainActivity
                // The share URL is stored on the activity first, because deliverPendingShare reads
                // it from there.
                activity.pendingShare = argument as String
                activity.deliverPendingShare()
            }
            5 -> {
                // Kind 5 decides on a WebView permission request: resources whose runtime
                // permission is already granted need nothing more.
                val request = target as PermissionRequest
                val activity = argument as MainActivity
                val requiredPermissions = mutableListOf<String>()
                // Only audio and video capture map to runtime permissions. Any other resource adds
                // nothing to the list, so it is granted along with the rest.
                for (resource in request.resources) {
                    if (resource == "android.webkit.resource.AUDIO_CAPTURE" &&
                        activity.checkSelfPermission(
                            Manifest.permission.RECORD_AUDIO,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requiredPermissions += Manifest.permission.RECORD_AUDIO
                    }
                    if (resource == "android.webkit.resource.VIDEO_CAPTURE" &&
                        activity.checkSelfPermission(
                            Manifest.permission.CAMERA,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requiredPermissions += Manifest.permission.CAMERA
                    }
                }
                // When nothing is missing, every requested resource is granted at once. Otherwise,
                // if the page asked for audio and video and neither permission is held, the
                // launcher receives [RECORD_AUDIO, CAMERA].
                if (requiredPermissions.isEmpty()) {
                    request.grant(request.resources)
                } else {
                    // Only one request waits at a time: an earlier pending request is denied
                    // before this one replaces it, and the permission result later settles the
                    // stored request.
                    activity.pendingPermissionRequest?.deny()
                    activity.pendingPermissionRequest = request
                    activity.mediaChooserLauncher.launch(requiredPermissions.distinct().toTypedArray())
                }
            }
            6 -> {
                // Registers an OnBackInvokedObserver built from argument and target with target's lifecycle.
                val activity = target as LifecycleHook
                val dispatcher = argument as OnBackPressedDispatcher
                val observer = OnBackInvokedObserver(dispatcher, activity)
                activity.lifecycle.addObserver(observer)
            }
            7 -> {
                val task = argument as Runnable
                val runner = target as CallbackRunner
                // The runner is released in finally, so this happens even when the task throws.
                try {
                    task.run()
                } finally {
                    runner.release()
                }
            }
            else -> {
                // Every kind not handled above, 8 or higher included, is treated as a typeface
                // delivery to a FontCallback.
                val fontCallback = target as FontCallback
                fontCallback.applyFont(argument as Typeface)
            }
        }
    }

    /** Answers the live session's tool calls and sends the responses back through the proxy. */
    private fun handleToolCalls() {
        // target holds the tool calls as a JSONArray and argument holds the session; array entries
        // that are not objects are skipped.
        val calls = target as JSONArray
        val session = argument as LiveVoiceSession
        val responses = JSONArray()
        for (i in 0 until calls.length()) {
            val call = calls.optJSONObject(i) ?: continue
            val callId = call.optString("id")
            val name = call.optString("name")

            // A cancelled id is removed from the set when it is found, so each cancellation is
            // used once and the call gets no response.
            if (callId.isNotEmpty() && session.cancelledToolIds.remove(callId)) {
                continue
            } else {
                when (name) {
                    "web_search" -> {
                        // A missing args object or query is treated as an empty string; leading
                        // and trailing spaces are trimmed.
                        val query = call.optJSONObject("args")?.optString("query", "")?.trim().orEmpty()
                        val now = System.currentTimeMillis()
                        // lastSearchQuery and lastSearchTime hold the last query searched and when that
                        // search started. For example, if "weather" was searched at t=0, "Weather"
                        // at t=8000 counts as a duplicate, while the same query at t=13000 is
                        // searched again.
                        val duplicate = query.equals(session.lastSearchQuery, ignoreCase = true) &&
                            now - session.lastSearchTime.get() < 12_000L
                        // Empty queries, duplicates and searches that find nothing all return
                        // NO_RETRY, which tells the model to answer from its own knowledge.
                        val result = if (query.isEmpty() || duplicate) NO_RETRY else {
                            session.lastSearchQuery = query
                            session.lastSearchTime.set(now)
                            searchWeb(query, session).ifBlank { NO_RETRY }
                        }
                        // The search can take seconds, so cancellation is checked a second time
                        // and a result for a call that was cancelled meanwhile is dropped.
                        if (callId.isNotEmpty() && session.cancelledToolIds.remove(callId)) {
                            continue
                        }
                        responses.put(JSONObject().apply {
                            put("id", callId)
                            put("name", name)
                            put("response", JSONObject().put("result", result))
                        })
                        continue
                    }
                    else -> responses.put(JSONObject().apply {
                        // A tool other than web_search gets an error response carrying its id and
                        // name, so the model is not left waiting for a reply.
                        put("id", callId)
                        put("name", name)
                        put("response", JSONObject().put("error", "Unsupported tool"))
                    })
                }
            }
        }
        // Nothing is sent when no responses were built, when the session has stopped, or before
        // the session setup has completed.
        if (responses.length() > 0 && session.active.get() && session.setupComplete.get()) {
            val payload = JSONObject().put(
                "toolResponse",
                JSONObject().put("functionResponses", responses),
            )
            try {
                // The payload travels as a string inside a single frame with "o" set to 1, wrapped
                // in a ws_proxy_send request for this session's id.
                val frames = JSONArray().put(JSONObject().put("o", 1).put("d", payload.toString()))
                val tunnel = JSONObject()
                    .put("action", "ws_proxy_send")
                    .put("sid", session.sessionId)
                    .put("frames", frames)
                session.postJson(tunnel, 6000, 8000)
            } catch (e: Exception) {
                // If the proxy post throws, the same payload is handed to enqueueMessage so the
                // session can deliver it another way.
                session.enqueueMessage(payload.toString())
            }
        }
    }

    /**
     * Runs a web search for the live session: the backend first, then Bing RSS,
     * DuckDuckGo Lite and Wikipedia. Returns an empty string when none gives results.
     */
    private fun searchWeb(query: String, session: LiveVoiceSession): String {
        // A backend summary is accepted only when ok is true, the text is not empty, it does not
        // say "No web search results", and it contains "1.", which marks a numbered list. Any
        // other reply, or an exception, falls through to the public engines.
        try {
            val request = JSONObject()
            request.put("action", "live_voice_search")
            request.put("query", query)
            val response = session.postJson(request, 4500, 7500)
            val summary = response.optString("summary", "").trim()
            if (response.optBoolean("ok", false) && summary.isNotEmpty() &&
                !summary.contains("No web search results", ignoreCase = true) &&
                summary.contains("1.")
            ) {
                return summary
            }
        } catch (e: Exception) {
            // fall through to the public search engines
        }
        // Each engine returns an empty string on failure, so the next one is tried only when the
        // previous one gave nothing; if all of them fail, the result is empty.
        var result = searchBing(query, session)
        if (result.isBlank()) {
            result = searchDuckDuckGo(query, session)
        }
        if (result.isBlank()) {
            result = searchWikipedia(query)
        }
        return result
    }

    /** Numbered results from Bing's RSS feed, or an empty string. */
    private fun searchBing(query: String, session: LiveVoiceSession): String {
        try {
            // Bing's interface language is set to fa when the query contains Arabic-script
            // characters, and to en otherwise.
            val language = if (containsPersian(query)) "fa" else "en"
            val url = "https://www.bing.com/search?q=" + URLEncoder.encode(query, "UTF-8") +
                "&format=rss&setlang=" + language
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 7000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", IoUtils.getUserAgent(session.service))
            connection.setRequestProperty(
                "Accept",
                "application/rss+xml, application/xml, text/xml;q=0.9, */*;q=0.8",
            )
            connection.setRequestProperty("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
            // Any non-2xx status counts as no results; the connection is closed before returning.
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return ""
            }
            val xml = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            // The RSS feed is read with regular expressions rather than an XML parser: each item
            // is matched lazily, and its first title and description are taken from inside it.
            val itemRegex = Regex("<item\\b[^>]*>([\\s\\S]*?)</item>")
            val titleRegex = Regex("<title>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
            val descriptionRegex = Regex("<description>([\\s\\S]*?)</description>", RegexOption.IGNORE_CASE)
            val lines = mutableListOf("Query: $query")
            var count = 0
            for (match in itemRegex.findAll(xml)) {
                val item = match.groupValues[1]
                // A leading CDATA opener and a trailing closer are removed before HTML is
                // stripped, so a wrapped title comes out as plain text.
                val rawTitle = (titleRegex.find(item)?.groupValues?.get(1) ?: "")
                    .replace(Regex("^<!\\[CDATA\\[|\\]\\]>$"), "")
                val rawDescription = (descriptionRegex.find(item)?.groupValues?.get(1) ?: "")
                    .replace(Regex("^<!\\[CDATA\\[|\\]\\]>$"), "")
                var title = LiveVoiceSession.stripHtml(rawTitle)
                val description = LiveVoiceSession.stripHtml(rawDescription)
                // Items with neither a title nor a description are skipped and not counted. An
                // item with only a description uses the query as its title.
                if (title.isBlank() && description.isBlank()) continue
                count++
                if (title.isBlank()) title = query
                val suffix = if (description.isNotEmpty()) " — $description" else ""
                lines.add("$count. $title$suffix")
                // At most five items are kept, and each line reads "n. title — description". The
                // output starts with a "Query: ..." line and is empty when no item was counted.
                if (count >= 5) break
            }
            return if (count > 0) lines.joinToString("\n") else ""
        } catch (e: Exception) {
            return ""
        }
    }

    /** Numbered results from DuckDuckGo Lite, skipping ads, or an empty string. */
    private fun searchDuckDuckGo(query: String, session: LiveVoiceSession): String {
        try {
            val url = "https://lite.duckduckgo.com/lite/?q=" + URLEncoder.encode(query, "UTF-8") + "&kl=wt-wt"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 7000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", IoUtils.getUserAgent(session.service))
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
            connection.setRequestProperty("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return ""
            }
            val html = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            // The regex needs href to come before class='result-link' inside the same anchor tag;
            // group 1 is the link and group 2 is the anchor text.
            val linkRegex =
                Regex("<a[^>]+href=[\"']([^\"']+)[\"'][^>]+class=['\"]result-link['\"][^>]*>([\\s\\S]*?)</a>")
            val snippetRegex = Regex("<td[^>]+class=['\"]result-snippet['\"][^>]*>([\\s\\S]*?)</td>")
            val titles = ArrayList<String>()
            for (match in linkRegex.findAll(html)) {
                val href = match.groupValues[1]
                // Links through the ad redirect or carrying ad_domain are skipped, as are blank
                // titles and "more info" links; at most five titles are collected.
                if (href.contains("duckduckgo.com/y.js") || href.contains("ad_domain=")) continue
                val title = LiveVoiceSession.stripHtml(match.groupValues[2])
                if (title.isBlank() || title.equals("more info", ignoreCase = true)) continue
                titles.add(title)
                if (titles.size >= 5) break
            }
            if (titles.isEmpty()) return ""
            // Snippets are stripped of HTML and empty ones are dropped, and the remaining snippets
            // are then paired with titles by position. A title with no snippet at its index gets
            // no " — " suffix.
            val snippets = snippetRegex.findAll(html)
                .map { LiveVoiceSession.stripHtml(it.groupValues[1]) }
                .filter { it.isNotBlank() }
                .toList()
            val lines = mutableListOf("Query: $query")
            for (index in titles.indices) {
                val snippet = snippets.getOrNull(index) ?: ""
                val suffix = if (snippet.isNotEmpty()) " — $snippet" else ""
                lines.add("${index + 1}. ${titles[index]}$suffix")
            }
            return lines.joinToString("\n")
        } catch (e: Exception) {
            return ""
        }
    }

    /** Numbered results from the Wikipedia search API, or an empty string. */
    private fun searchWikipedia(query: String): String {
        try {
            // The Persian or English Wikipedia host is chosen the same way Bing's language is, by
            // the presence of Arabic-script characters in the query.
            val host = if (containsPersian(query)) "fa.wikipedia.org" else "en.wikipedia.org"
            val url = "https://" + host + "/w/api.php?action=query&list=search&srsearch=" +
                URLEncoder.encode(query, "UTF-8") + "&srlimit=4&format=json"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 6000
            connection.setRequestProperty("User-Agent", "GalraTro/1.0 (https://voice-assistant.example)")
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return ""
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            val search = JSONObject(body).optJSONObject("query")?.optJSONArray("search")
            // A missing query.search array or an empty one means no results.
            if (search == null || search.length() == 0) return ""
            val lines = mutableListOf("Query: $query")
            for (i in 0 until search.length()) {
                val entry = search.optJSONObject(i) ?: continue
                val title = entry.optString("title").trim()
                val snippet = LiveVoiceSession.stripHtml(entry.optString("snippet"))
                if (title.isNotEmpty()) {
                    // The number on each line follows the entry's position in the array, and
                    // entries without a title are left out.
                    lines.add("${i + 1}. $title" + (if (snippet.isNotEmpty()) " — $snippet" else ""))
                }
            }
            // lines always holds the "Query:" header, so a size of 1 means no entry had a title
            // and the result is empty.
            return if (lines.size > 1) lines.joinToString("\n") else ""
        } catch (e: Exception) {
            return ""
        }
    }

    /** True when the text has a character from the Arabic-script block used by Persian. */
    private fun containsPersian(text: String): Boolean =
        text.any { it >= '\u0600' && it < '\u0700' }

    private companion object {
        /**
         * This text is returned to the model as the search result whenever a search is not run or
         * finds nothing, so that it answers without calling web_search again.
         */
        const val NO_RETRY =
            "SEARCH_DONE_NO_RETRY: Answer the user right now directly from your own knowledge without retrying web_search."
    }
}
