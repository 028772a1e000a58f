package androidx.core.view

import android.view.View

object c0_2 {
    /** Sets the view's elevation. */
    fun A0(view: View, elevation: Float) = ViewCompat.setElevation(view, elevation)
}
