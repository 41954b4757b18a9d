package ads

import android.app.Activity
import android.view.View

/** One banner placed on a screen: its view, and destroy when the screen goes. */
interface AdSession {
    fun destroy(activity: Activity)

    fun getView(): View
}
