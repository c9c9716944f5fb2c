/*
 * Stand-in for the device's geocoding service, which Robolectric's Geocoder answers only one way:
 * the host gives the places it knows (addresses), a point finds the nearest of them and a name the
 * ones whose first address line holds it.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
	public static final List<Address> addresses = new ArrayList<>();

	private static float distance(Address address, double latitude, double longitude) {
		float[] result = new float[1];
		Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), result);
		return result[0];
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> nearest = new ArrayList<>(addresses);
		nearest.sort(Comparator.comparingDouble(a -> distance(a, latitude, longitude)));
		return nearest.subList(0, Math.min(maxResults, nearest.size()));
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<>();
		for (Address address : addresses)
			if (found.size() < maxResults && address.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
				found.add(address);
		return found;
	}

	@Resetter
	public static void reset() {
		addresses.clear();
	}
}
