/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController and
 * check its text views, toasts and dialog. Phone fixes come from the shadow LocationManager's
 * simulateLocation, and receiver fixes come from ShadowGnssReceiver.attach, whose NMEA bytes reach
 * the screen through SerialUSB's reader thread. That thread and the stub's transfers run in real
 * time, so results show up only after a while, and waitFor polls for them. Each test calls start
 * first, which sets the controller that the @After method pauses.
 */
package obreria.com.externgnss;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The order matters: the first test compares the requested permissions with this array element
     * by element.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};
    /**
     * A relative path, so it resolves against the working directory of the test JVM.
     */
    private static final String NMEA = "stubs/receiver.nmea";

    private ActivityController<MainActivity> controller;

    @After
    public void stopPolling()
    {
        // The resume test shows that pausing leaves no location listener registered, so each test
        // ends without one.
        controller.pause();
    }

    /**
     * With granted false, nothing is granted before setup, which is the case where the first test
     * expects a permission request.
     */
    private void start(boolean granted)
    {
        if (granted)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        }
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private LocationManager locationManager()
    {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /**
     * The expected strings "34.50 m", "3.00 m" and "9" in the tests come from the fixed altitude,
     * accuracy and satellite extra set here.
     */
    private void phoneFix(double lat, double lon)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(34.5);
        location.setAccuracy(3.0f);
        Bundle extras = new Bundle();
        // The tests read this "satellites" extra back as the satellite count, and a location
        // without extras is expected to show "0".
        extras.putInt("satellites", 9);
        location.setExtras(extras);
        shadowOf(locationManager()).simulateLocation(location);
    }

    private TextView view(int id)
    {
        return controller.get().findViewById(id);
    }

    /** Idles the main looper until the view shows the text, 10 s at most. */
    private void waitFor(int id, String text) throws InterruptedException
    {
        // At most 100 rounds of 100 ms, about 10 s. Sleeping gives the background reader real time
        // to deliver bytes, and idling runs what was posted to the main thread.
        for (int i = 0; i < 100 && !text.equals(view(id).getText().toString()); i++)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Asserting after the loop makes a timeout fail with the last text shown.
        assertEquals(text, view(id).getText().toString());
    }

    @Test
    public void firstStartAsksPermissionsAndGrantingStartsTheRefresh() throws Exception
    {
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // The result below has to carry this same request code.
        assertEquals(123, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);

        // as Android answers: pause for the dialog, the result, resume
        controller.pause();
        // Permissions are granted in the shadow application before the result is delivered, so
        // later permission checks agree with the results passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        controller.get().onRequestPermissionsResult(123, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertTrue(ShadowToast.showedToast("Permission granted!"));

        phoneFix(52.5, 13.4);
        waitFor(R.id.interngnssLatNumber, "52.500000");
    }

    @Test
    public void phoneFixFillsTheInternalPanelInBlack() throws Exception
    {
        start(true);
        // Before any fix, the panel is expected to show "no signal" in gray.
        assertEquals("no signal", view(R.id.interngnssLatNumber).getText().toString());
        assertEquals(Color.GRAY, view(R.id.interngnssLatTextView).getCurrentTextColor());

        phoneFix(52.5, 13.4);
        waitFor(R.id.interngnssSatCountNumber, "9");
        assertEquals("52.500000", view(R.id.interngnssLatNumber).getText().toString());
        assertEquals("13.400000", view(R.id.interngnssLongNumber).getText().toString());
        assertEquals("34.50 m", view(R.id.interngnssAltitudeNumber).getText().toString());
        assertEquals("3.00 m", view(R.id.interngnssAccuracyNumber).getText().toString());
        assertEquals(Color.BLACK, view(R.id.interngnssLatTextView).getCurrentTextColor());
        assertEquals(Color.BLACK, view(R.id.interngnssAccuracyNumber).getCurrentTextColor());
        assertTrue(ShadowToast.showedToast("Internal GNSS updated"));

        // A location without extras is expected to reset the satellite count to 0.
        shadowOf(locationManager()).simulateLocation(new Location(LocationManager.GPS_PROVIDER)); // no extras
        waitFor(R.id.interngnssSatCountNumber, "0");
    }

    @Test
    public void receiverFixFillsTheExternalPanelInBlack() throws Exception
    {
        // The receiver is attached before the activity starts so it is already in the USB device
        // list, with permission granted.
        ShadowGnssReceiver.attach(NMEA, true);
        start(true);
        // The expected receiver values come from the contents of the NMEA file.
        waitFor(R.id.externgnssLatNumber, "52.500000");
        assertEquals("13.402058", view(R.id.externgnssLongNumber).getText().toString());
        assertEquals("7", view(R.id.externgnssSatCountNumber).getText().toString());
        assertEquals("Extern GNSS receiver", view(R.id.externgnssNameTextView).getText().toString());
        assertEquals(Color.BLACK, view(R.id.externgnssLatNumber).getCurrentTextColor());
    }

    @Test
    public void receiverWithoutUsbPermissionStaysOffline() throws Exception
    {
        // Without permission, SerialUSB.connect only requests it and returns, so the panel is
        // expected to stay offline.
        ShadowGnssReceiver.attach(NMEA, false);
        start(true);
        waitFor(R.id.externgnssNameTextView, "Extern GNSS receiver (offline)");
        assertEquals("no signal", view(R.id.externgnssLatNumber).getText().toString());
        Intent grant = new Intent(MainActivity.INTENT_ACTION_GRANT_USB);
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent exists. A
        // non-null result therefore shows that the permission request was made with this grant
        // intent, using request code 0 and FLAG_IMMUTABLE as SerialUSB does.
        assertNotNull(PendingIntent.getBroadcast(controller.get(), 0, grant, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void distanceBetweenPhoneAndReceiverFix() throws Exception
    {
        ShadowGnssReceiver.attach(NMEA, true);
        start(true);
        waitFor(R.id.externgnssLatNumber, "52.500000");
        // The distance needs both fixes, so with only the receiver fix it stays "no signal".
        assertEquals("no signal", view(R.id.diffGNSSDistanceNumber).getText().toString());

        phoneFix(52.5, 13.4);
        // Both fixes are at latitude 52.5 and differ by 0.002058° of longitude: 0.002058 × about
        // 111195 m per degree × cos 52.5° ≈ 139.3 m.
        waitFor(R.id.diffGNSSDistanceNumber, "139.319735 m");
    }

    @Test
    public void infoButtonShowsReceiverAndSentenceCount() throws Exception
    {
        int deviceId = ShadowGnssReceiver.attach(NMEA, true).getDeviceId();
        start(true);
        waitFor(R.id.externgnssLatNumber, "52.500000");

        controller.get().findViewById(R.id.floatingActionButtonExternGnssInfo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // 5446 is the stub's vendor id 0x1546 written in decimal.
        assertTrue(message, message.startsWith("OTG-Info:\n  Vendor: 5446\n  Device: " + deviceId + "\n  Baudrate: 9600\n"));
        // (?s) lets .* run across the newlines, and being greedy it strips everything up to the
        // last "Sentences: ", which leaves only the count.
        assertTrue(message, Integer.parseInt(message.replaceAll("(?s).*Sentences: ", "")) > 0);

        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling processes the dismissal before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resumeResetsThePanelsAndRefreshesAgain() throws Exception
    {
        start(true);
        phoneFix(52.5, 13.4);
        waitFor(R.id.interngnssLatNumber, "52.500000");

        controller.pause();
        assertTrue(shadowOf(locationManager()).getRequestLocationUpdateListeners().isEmpty());
        // Clearing the last known location keeps resume from refilling the panel with the earlier
        // fix.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        controller.resume();
        assertEquals("no signal", view(R.id.interngnssLatNumber).getText().toString());
        assertEquals("no signal", view(R.id.externgnssLatNumber).getText().toString());
        assertEquals(Color.GRAY, view(R.id.interngnssLatTextView).getCurrentTextColor());
        assertEquals(Color.GRAY, view(R.id.externgnssLatTextView).getCurrentTextColor());

        // A new latitude is used so waitFor cannot pass on the text left from before the pause.
        phoneFix(52.6, 13.4);
        waitFor(R.id.interngnssLatNumber, "52.600000");
    }
}
