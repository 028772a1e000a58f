/*
 * Counts activity sessions in the settings, stored as a Long and read back as an Int; the first
 * count stores 1.
 */
package yo.lib.mp.model.options

import yo.lib.mp.model.YoModel

object GeneralSettings {
    private const val KEY = "activitySessionCount"

    fun getActivitySessionCount(): Int = YoModel.getSettings().getLong(KEY).toInt()

    fun countActivitySession() = YoModel.getSettings().setLong(KEY, getActivitySessionCount() + 1L)
}
