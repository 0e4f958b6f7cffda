/*
 * Drives MainActivity under Robolectric: it attaches an NMEA-file receiver if asked, answers the
 * last permission request, can inject one GPS fix, runs for some seconds, then prints views,
 * toasts and the info dialog.
 */
package obreria.com.externgnss;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): does what Android and the phone's user would do, and no more, then
 * prints the screen, the toasts and the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        if (System.getProperty("nmea") != null)
        {
            ShadowGnssReceiver.attach(System.getProperty("nmea"), true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null)
        {
            // Permission is granted unless the allow property is exactly "false".
            boolean allow = !"false".equals(System.getProperty("allow"));
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            controller.pause();
            if (allow)
            {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            controller.resume();
        }

        if (System.getProperty("fix") != null)
        {
            String[] fix = System.getProperty("fix").split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            location.setAltitude(Double.parseDouble(fix[2]));
            location.setAccuracy(Float.parseFloat(fix[3]));
            Bundle extras = new Bundle();
            extras.putInt("satellites", Integer.parseInt(fix[4]));
            location.setExtras(extras);
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        }

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            // Unlike a device, whose main looper runs all the time, queued main-thread work here
            // runs only at these idle calls, about every 100 ms.
            ShadowLooper.idleMainLooper();
        }

        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
        {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        activity.findViewById(R.id.floatingActionButtonExternGnssInfo).performClick();
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
        {
            System.out.println("Dialog:\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        controller.pause();
    }

    /**
     * Prints each text on the screen, a label and its value on one line; "(gray)" marks gray ones.
     */
    private static void print(View view)
    {
        if (view instanceof TableRow || view instanceof TextView)
        {
            TextView label = (TextView) (view instanceof TableRow ? ((TableRow) view).getChildAt(0) : view);
            TextView value = (TextView) (view instanceof TableRow ? ((TableRow) view).getChildAt(1) : view);
            System.out.println((label == value ? "" : label.getText() + ": ") + value.getText() + (value.getCurrentTextColor() == Color.GRAY ? " (gray)" : ""));
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
