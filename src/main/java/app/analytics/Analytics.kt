package app.analytics

import android.content.Intent
import android.os.Bundle
import com.zenvira.smartio.App

/**
 * The app's analytics calls. The analytics service is not part of this build: each event goes to the app's log file.
 */
object Analytics {

    /** params: a Bundle or a Map of the event's values, or null. */
    @JvmStatic
    fun logEvent(event: Any, params: Any?) {
        val text = StringBuilder("analytics: ").append(event)
        if (params is Bundle) params.keySet().sorted().forEach { text.append(' ').append(it).append('=').append(params.get(it)) }
        if (params is Map<*, *>) params.forEach { (k, v) -> text.append(' ').append(k).append('=').append(v) }
        App.getInstance()?.logger?.write(text.toString())
    }

    @JvmStatic
    fun buildParams(key: String, value: String): Bundle {
        val params = Bundle()
        params.putString(key, value)
        return params
    }

    /** Logs how the app was opened (launcher, notification, link). */
    @JvmStatic
    fun trackIntent(intent: Intent?) {
        if (intent == null) return
        logEvent("app_open", buildParams("action", intent.action ?: ""))
    }
}
