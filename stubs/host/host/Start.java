// The start (the host's part): Robolectric starts the app from its launcher intent on a device at
// -Dlocation=LAT,LNG in -Dcity (San Francisco unless given), taps the map at -Ddestination=LAT,LNG
// if given, lets the loads settle and prints what the main screen shows.
// Run by: mvn test -Dtest=Start -Dlocation=37.7765,-122.4170 -Ddestination=37.7955,-122.3937
package host;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import com.tellaza.lassu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String[] location = System.getProperty("location", "37.7765,-122.4170").split(",");
        String city = System.getProperty("city", "San Francisco");
        FragmentActivity activity = Device.launchAt(Double.parseDouble(location[0]),
                Double.parseDouble(location[1]), city);
        String destination = System.getProperty("destination");
        if (destination != null) {
            String[] point = destination.split(",");
            double latitude = Double.parseDouble(point[0]), longitude = Double.parseDouble(point[1]);
            DeviceGeocoder.know(latitude, longitude, city, latitude + ", " + longitude, city);
            Device.map(activity).performClick(new LatLng(latitude, longitude));
            Device.settle();
        }

        StringBuilder screen = new StringBuilder("\nThe main screen shows:\n");
        int[][] rows = {
                {R.id.origin}, {R.id.destination},
                {R.id.side_car_title, R.id.side_car_closest, R.id.side_car_price},
                {R.id.lyft_title, R.id.lyft_closest, R.id.lyft_price},
                {R.id.uber_title, R.id.uber_closest, R.id.uberX_price},
                {R.id.instantcab_title, R.id.instantcab_closest, R.id.instantcab_price},
                {R.id.flywheel_title, R.id.flywheel_closest, R.id.flywheel_price}};
        String[] names = {"Origin: ", "Destination: ", "", "", "", "", ""};
        for (int i = 0; i < rows.length; i++) {
            screen.append("  ").append(names[i]);
            for (int id : rows[i]) {
                screen.append(((TextView) activity.findViewById(id)).getText()).append("   ");
            }
            screen.append('\n');
        }
        System.out.println(screen);
    }
}
