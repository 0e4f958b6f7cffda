/*
 * Shows the phone's own GPS position next to the position from an external receiver attached over
 * USB serial, and the distance between the two. onCreate gets location permission and the
 * LocationManager, then opens the serial device. SerialUSB fills a byte queue, and NMEAParser
 * reads from that queue. onResume starts a background thread that once a second reads the last
 * known GPS location and lets the parser consume queued bytes. It writes numbers, colors and "no
 * signal"/"no data" text into the views by posting each change to the UI thread. onPause clears
 * doRun to stop that thread and removes location updates.
 */
package obreria.com.externgnss;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity
{
    /**
     * Set only in startInternGNSS, and only when the permissions are held. onResume and the
     * polling thread use it only behind the same permission check.
     */
    private LocationManager locationManager = null;
    /**
     * Producer side of rawSerialByteDataQueue, created in startExternGNSS whether or not a device
     * is found.
     */
    private SerialUSB serialUSB = null;
    /**
     * Consumer of rawSerialByteDataQueue. It keeps the last fix, coordinates and satellite count
     * that the polling thread reads.
     */
    private NMEAParser nmeaParser = null;

    private TextView output;

    /**
     * The activity itself, used as the context for toasts raised from the location listener.
     */
    private final Context cntxToastInternGNSSUpdate = this;

    // list of needed perms
    final String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};

    /**
     * This is the loop condition for the threads started in onResume. onResume sets it and
     * onPause clears it.
     */
    private boolean doRun = true;
    private boolean bChange = true;

    /**
     * Written by the polling thread from the internal fix and read later in the same pass to
     * compute the distance to the external fix.
     */
    private double lastInternFixLat;
    private double lastInternFixLon;

    /**
     * Hand-off between SerialUSB, which adds received bytes, and NMEAParser, which drains them.
     */
    private BlockingQueue<Byte> rawSerialByteDataQueue = null;

    /**
     * Outer reference used to build the info dialog inside the anonymous click listener.
     */
    private MainActivity activity = this;

    static final String INTENT_ACTION_GRANT_USB = "obreria.com.externgnss.GRANT_USB";

    /**
     * Registered in onResume and removed in onPause. The new location itself is not used; the
     * polling thread reads getLastKnownLocation instead.
     */
    LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Each update raises a long toast, so the listener only signals that the internal
            // receiver delivered a fix.
            Context context = cntxToastInternGNSSUpdate;
            CharSequence text = "Internal GNSS updated";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Internal GNSS is set up first, so the permission request can start before the USB device
        // is opened.
        startInternGNSS();
        startExternGNSS();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what re-runs startInternGNSS through its
        // @AfterPermissionGranted(123) annotation once the user grants the request.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void startExternGNSS()
    {
        // A fresh unbounded queue is shared by the serial reader and the parser created next.
        rawSerialByteDataQueue = new LinkedBlockingQueue<Byte>();

        serialUSB = new SerialUSB(this, rawSerialByteDataQueue);
        nmeaParser = new NMEAParser();

        // With no device found, or when the connection fails, the parser never gets the queue and
        // the info button gets no listener. The polling thread then shows the receiver as offline.
        if (serialUSB.findSerialDevice())
        {
            serialUSB.connect(9600, 0);

            if (serialUSB.isConnected())
            {
                // From here the parser takes its input from the same queue SerialUSB writes into.
                nmeaParser.setReceiveByteStream(rawSerialByteDataQueue);

                FloatingActionButton fab = findViewById(R.id.floatingActionButtonExternGnssInfo);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Built at click time, so the sentence count is current whenever the
                        // dialog opens.
                        String sout = "OTG-Info:\n" +
                                "  Vendor: " + serialUSB.getUsbDeviceVendorId() + "\n" +
                                "  Device: " + serialUSB.getDeviceId() + "\n" +
                                "  Baudrate: " + String.valueOf(serialUSB.getBaudRate()) + "\n\n" +
                                "NMEA:\n" +
                                "  Sentences: " + String.valueOf(nmeaParser.getSentenceCounter());

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                        builder1.setMessage(sout);
                        // The empty handler just lets the button dismiss the dialog.
                        builder1.setPositiveButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });
            }
        }
    }

    /**
     * EasyPermissions calls this method again once all of perms are granted. The code 123 must
     * match the request code used in the else branch.
     */
    @AfterPermissionGranted(123)
    private void startInternGNSS()
    {
        // Without permissions, locationManager stays null until the user grants them and this
        // method runs again.
        if (EasyPermissions.hasPermissions(this, perms))
        {
            Toast.makeText(cntxToastInternGNSSUpdate, "Permission granted!", Toast.LENGTH_SHORT).show();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } else {
            EasyPermissions.requestPermissions(this, "We require location access!", 123, perms);
        }
    }

    private void setEditTextLabel(final EditText view, final String text)
    {
        // Views may only be changed on the UI thread. The polling thread sets text through this
        // helper, which posts the change instead of setting it directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    private void setTextViewLabel(final TextView view, final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Setting the flag again lets a thread still inside its sleep from the last pause keep
        // running, as the onPause comment describes.
        doRun = true;

        // Starts each resume from a blank state; later passes of the polling thread overwrite
        // these texts.
        setInternGnssUiNoSignal();
        setExternGnssUiNoSignal();

        setInternGnssUiColor(Color.GRAY);
        setExternGnssUiColor(Color.GRAY);

        // The check runs again on each resume, so a resume after the permission is granted takes
        // this branch instead of the idle one.
        if (EasyPermissions.hasPermissions(this, perms))
        {
            // request GPS updates without minimum time or distance
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

            new Thread(new Runnable()
            {
                public void run()
                {
                    while (doRun)
                    {
                        // Each field below queries getLastKnownLocation again rather than keeping
                        // one Location object.
                        if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
                        {
                            setInternGnssUiColor(Color.BLACK);
                            lastInternFixLat = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                            lastInternFixLon = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();

                            EditText myEditText = findViewById(R.id.interngnssLatNumber);
                            // String.format uses the device's default locale here, so the decimal
                            // separator follows the locale.
                            String txt = String.format("%.6f", lastInternFixLat);
                            setEditTextLabel(myEditText, txt);

                            myEditText = findViewById(R.id.interngnssLongNumber);
                            txt = String.format("%.6f", lastInternFixLon);
                            setEditTextLabel(myEditText, txt);

                            myEditText = findViewById(R.id.interngnssAltitudeNumber);
                            String altitude = String.format("%.2f", locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getAltitude());
                            setEditTextLabel(myEditText, altitude + " m");

                            myEditText = findViewById(R.id.interngnssAccuracyNumber);
                            String accuracy = String.format("%.2f", locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getAccuracy());
                            setEditTextLabel(myEditText, accuracy + " m");

                            myEditText = findViewById(R.id.interngnssSatCountNumber);
                            // The count is 0 when the provider supplies no "satellites" extra.
                            Bundle extras = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getExtras();
                            String s = Integer.toString(extras == null ? 0 : extras.getInt("satellites"));
                            setEditTextLabel(myEditText, s);
                        }
                        else
                        {
                            // Without an internal fix, the fields go gray and the distance shows
                            // "no data". If the serial block below runs, it then replaces that
                            // with "no signal" in the same pass.
                            setInternGnssUiColor(Color.GRAY);
                            setInternGnssUiNoSignal();

                            EditText myEditText = findViewById(R.id.diffGNSSDistanceNumber);
                            setEditTextLabel(myEditText, "no data");
                        }

                        // Both objects are created in onCreate before any resume, so in practice
                        // this block runs on every pass.
                        if (serialUSB != null && nmeaParser != null)
                        {
                            if (serialUSB.isConnected())
                            {
                                setTextViewLabel(findViewById(R.id.externgnssNameTextView), "Extern GNSS receiver");

                                // The parser consumes the queue only when more than 512 bytes are
                                // waiting, so a pass may leave the fix and values unchanged.
                                nmeaParser.handleReceiveByteStream();

                                // Without a fix the external fields keep whatever text they last
                                // had, such as the "no signal" set in onResume.
                                if (nmeaParser.checkFix())
                                {
                                    setExternGnssUiColor(Color.BLACK);

                                    EditText myEditText = findViewById(R.id.externgnssLatNumber);
                                    String txt = String.format("%.6f", nmeaParser.getLatitude());
                                    setEditTextLabel(myEditText, txt);

                                    myEditText = findViewById(R.id.externgnssLongNumber);
                                    txt = String.format("%.6f", nmeaParser.getLongitude());
                                    setEditTextLabel(myEditText, txt);

                                    myEditText = findViewById(R.id.externgnssSatCountNumber);
                                    String s = Integer.toString(nmeaParser.getSatCount());
                                    setEditTextLabel(myEditText, s);
                                }
                            } else {

                                setTextViewLabel(findViewById(R.id.externgnssNameTextView), "Extern GNSS receiver (offline)");

                                setExternGnssUiColor(Color.GRAY);
                                setExternGnssUiNoSignal();

                                EditText myEditText = findViewById(R.id.diffGNSSDistanceNumber);
                                setEditTextLabel(myEditText, "no data");
                            }

                            // lastInternFixLat/Lon were written earlier in this pass, so the
                            // distance compares fixes from the same second.
                            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null && serialUSB != null && nmeaParser != null)
                            {
                                if (nmeaParser.checkFix())
                                {
                                    EditText myEditText = findViewById(R.id.diffGNSSDistanceNumber);
                                    // calcDistance returns meters from the parser's last fix to
                                    // the given point. For example, fixes 0.0001 degrees of
                                    // latitude apart give about 11.1 m.
                                    String distance = String.format("%.6f", nmeaParser.calcDistance(lastInternFixLat, lastInternFixLon));
                                    setEditTextLabel(myEditText, distance + " m");
                                }
                            } else {
                                EditText myEditText = findViewById(R.id.diffGNSSDistanceNumber);
                                setEditTextLabel(myEditText, "no signal");
                            }
                        }

                        try
                        {
                            // One pass per second; an interrupt is logged and the loop goes on
                            // while doRun holds.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        else
        {
            // Without permissions the thread only logs every two seconds until onPause clears
            // doRun.
            new Thread(new Runnable()
            {
                public void run()
                {
                    while (doRun)
                    {
                        Log.i("HAG", "Just do nothing ...");

                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The polling thread finishes its current pass and sleep before it sees this and exits.
        // A resume before then sets it again and keeps that thread. onResume requests location
        // updates again.
        doRun = false;
        // Null when permissions were never granted, since startInternGNSS then never fetched the
        // service.
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Recolors the five internal labels and their values in one UI-thread post. Gray marks no fix
     * and black marks live data.
     */
    private void setInternGnssUiColor(final int color)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = findViewById(R.id.interngnssLatTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.interngnssLongTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.interngnssAccuracyTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.interngnssAltitudeTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.interngnssSatCountTextView);
                tv.setTextColor(color);

                EditText et = findViewById(R.id.interngnssLatNumber);
                et.setTextColor(color);
                et = findViewById(R.id.interngnssLongNumber);
                et.setTextColor(color);
                et = findViewById(R.id.interngnssAccuracyNumber);
                et.setTextColor(color);
                et = findViewById(R.id.interngnssAltitudeNumber);
                et.setTextColor(color);
                et = findViewById(R.id.interngnssSatCountNumber);
                et.setTextColor(color);
            }
        });
    }

    /**
     * Same as for the internal receiver, but for the three external fields; the distance field
     * keeps its color.
     */
    private void setExternGnssUiColor(final int color)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = findViewById(R.id.externgnssLatTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.externgnssLongTextView);
                tv.setTextColor(color);
                tv = findViewById(R.id.externgnssSatCountTextView);
                tv.setTextColor(color);

                EditText et = findViewById(R.id.externgnssLatNumber);
                et.setTextColor(color);
                et = findViewById(R.id.externgnssLongNumber);
                et.setTextColor(color);
                et = findViewById(R.id.externgnssSatCountNumber);
                et.setTextColor(color);
            }
        });
    }

    /**
     * Each field is set through setEditTextLabel, so this is callable from the polling thread as
     * well as from onResume.
     */
    private void setInternGnssUiNoSignal()
    {
        EditText et = findViewById(R.id.interngnssLatNumber);
        String noSig = "no signal";
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.interngnssLongNumber);
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.interngnssAltitudeNumber);
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.interngnssAccuracyNumber);
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.interngnssSatCountNumber);
        setEditTextLabel(et, noSig);
    }

    /**
     * Also resets the distance field, since no distance can be computed without the external fix.
     */
    private void setExternGnssUiNoSignal()
    {
        EditText et = findViewById(R.id.externgnssLatNumber);
        String noSig = "no signal";
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.externgnssLongNumber);
        setEditTextLabel(et, noSig);
        et = findViewById(R.id.externgnssSatCountNumber);
        setEditTextLabel(et, noSig);

        et = findViewById(R.id.diffGNSSDistanceNumber);
        setEditTextLabel(et, noSig);
    }
}
