package res

import app.R

object ResourceIds {
    /** The first of the badge icons weather_0..weather_3, whose ids aapt gives in a row. */
    fun iconBase(): Int = R.drawable.weather_0
}
