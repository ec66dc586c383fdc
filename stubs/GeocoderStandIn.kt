// Stand-in for the phone's geocoding service (a server the platform calls, not available here): a
// Robolectric shadow of android.location.Geocoder that names a coordinate by the nearest of the
// places a run gives it. Registered for every run in src/test/resources/robolectric.properties.
package stubs

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Geocoder::class)
class GeocoderStandIn {

    @Implementation(minSdk = 33)
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(
            places.sortedBy { (it.latitude - latitude) * (it.latitude - latitude) + (it.longitude - longitude) * (it.longitude - longitude) }
                .take(maxResults).toMutableList(),
        )
    }

    companion object {
        private val places = mutableListOf<Address>()

        /** A place the geocoder knows: its town and, where given, the district. */
        fun place(latitude: Double, longitude: Double, locality: String?, subLocality: String? = null) {
            places += Address(Locale.GERMANY).apply {
                this.latitude = latitude
                this.longitude = longitude
                this.locality = locality
                this.subLocality = subLocality
            }
        }

        @JvmStatic
        @Implementation
        fun isPresent() = true

        @JvmStatic
        @Resetter
        fun clear() = places.clear()
    }
}
