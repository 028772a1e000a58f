// Stand-in for the ad service's banners.
package ads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Stand-in for the ad service's banners: it puts a plain "Ad" placeholder into the row's view and
 * takes it out again.
 */
class BannerViewController {
    private val shown = HashMap<String, TextView>()

    fun showBanner(adId: String, view: View) {
        removeBanner(adId)
        val placeholder = TextView(view.context).apply {
            text = "Ad"
            setBackgroundColor(0xFFE0E0E0.toInt())
        }
        (view as ViewGroup).addView(placeholder)
        shown[adId] = placeholder
    }

    fun removeBanner(adId: String) {
        val placeholder = shown.remove(adId) ?: return
        (placeholder.parent as? ViewGroup)?.removeView(placeholder)
    }
}
