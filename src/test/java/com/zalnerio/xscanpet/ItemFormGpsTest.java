/*
 * Checks that the form's location controls fill the latitude and longitude fields from a simulated
 * GPS fix, and that saving writes both values into row 2 of the current file.
 */
package com.zalnerio.xscanpet;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ItemFormGpsTest extends ItemFormBase {

    @Test
    public void setLocationFillsGpsFields() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"lat", R.string.db_type_latitude, ""},
                new Object[]{"lon", R.string.db_type_longitude, ""});
        scan("123");
        // The permission the form asks for is granted before any fix is simulated.
        Host.allowPermissions(form);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        view(1).performClick();
        // Clicking the latitude field and then button 202 copies the fix into both fields at once.
        view(202).performClick();
        assertEquals("40.5", ((TextView) view(1)).getText().toString());
        assertEquals("-3.25", ((TextView) view(2)).getText().toString());
        // The code is new, so saving writes it into row 2, the first row under the header.
        view(R.id.newitem_button_addfile).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals("40.5", cell(2, 2));
        assertEquals("-3.25", cell(3, 2));
    }
}
