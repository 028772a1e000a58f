/*
 * Reports whether the device has a connected active network.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import yo.lib.mp.model.YoModel

object NetworkStatus {
    @Suppress("DEPRECATION")
    val isOnline: Boolean
        get() {
            val manager = YoModel.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, activeNetworkInfo is null and the result is false.
            return manager.activeNetworkInfo?.isConnected == true
        }
}
