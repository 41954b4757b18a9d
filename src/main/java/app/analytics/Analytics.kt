package app.analytics

import android.content.Intent
import android.os.Bundle
import com.zenvira.smartio.App

/**
 * The app's analytics calls. The analytics service is not part of this build: each event goes to the app's log file.
 */
object Analytics {

    @JvmStatic
    fun logEvent(event: Any, params: Bundle?) {
        val text = StringBuilder("analytics: ").append(event)
        params?.keySet()?.sorted()?.forEach { text.append(' ').append(it).append('=').append(params.get(it)) }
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
