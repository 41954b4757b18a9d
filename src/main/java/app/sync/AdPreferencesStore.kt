/*
 * Stores a total under "ad_disable" through setTotal and getTotal, and reads the
 * "is-app-purchased" flag, all in the shared PrefsStore.
 */
package app.sync

import javax.inject.Inject

class AdPreferencesStore @Inject constructor() : Counter {

    override fun getTotal(): Long? {
            val default = -1L
            val toCalc = PrefsStore.getInstance().getOrDefault("ad_disable", default) as Long
            // -1 is the sentinel, so an absent key and a stored -1 both return null.
            return if (toCalc == default) {
                null
            } else {
                toCalc
            }
        }
    override fun isEnabled(): Boolean {
            return PrefsStore.getInstance()
                .getOrDefault("is-app-purchased", false) as Boolean
        }

    override fun setTotal(total: Long) {
        PrefsStore.getInstance().put("ad_disable", total)
    }

}
