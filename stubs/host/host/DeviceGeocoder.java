// Stand-in for the device's geocoder, for Robolectric (the host), whose own geocoder answers no
// search within bounds: it knows the addresses it is given, answers a point with the addresses
// nearest to it and a name with the known addresses that hold it within the given bounds. Knowing
// none, it answers a point with null, as a device's geocoder without a backend service may.
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final List<Address> sAddresses = new ArrayList<>();

    /** Teaches the device's geocoder an address: its lines, its city and where it is. */
    public static Address know(double latitude, double longitude, String city, String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        sAddresses.add(address);
        return address;
    }

    public static void reset() {
        sAddresses.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        if (sAddresses.isEmpty()) {
            return null;
        }
        List<Address> found = new ArrayList<>(sAddresses);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                                                double lowerLeftLongitude, double upperRightLatitude,
                                                double upperRightLongitude) {
        List<Address> found = new ArrayList<>();
        for (Address address : sAddresses) {
            String text = "";
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text += address.getAddressLine(i) + "\n";
            }
            if (text.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))
                    && address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude
                    && found.size() < maxResults) {
                found.add(address);
            }
        }
        return found;
    }
}
