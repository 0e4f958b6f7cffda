package obreria.com.externgnss;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB GNSS receiver, a device that these machines lack. As Robolectric's shadow of
 * UsbDeviceConnection, its bulk IN transfers deliver the bytes of an NMEA text file, paced at the
 * baud rate that SET_LINE_CODING set (baud/10 bytes a second), starting over at the file's end.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowGnssReceiver extends ShadowUsbDeviceConnection
{
    private static byte[] nmea = new byte[0];
    private int baudRate = 0;
    private int position = 0;

    /**
     * Attaches a receiver with one interface (bulk IN and bulk OUT) that streams the given file.
     */
    public static UsbDevice attach(String nmeaFile, boolean permission) throws IOException
    {
        nmea = Files.readAllBytes(Paths.get(nmeaFile));
        UsbInterface usbInterface = new UsbInterface(0, 0, "GNSS", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "GNSS", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a8, 0, 0, 0, "GNSS", "GNSS receiver", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
    {
        if (request == 0x20) // SET_LINE_CODING: the rate, little endian
        {
            baudRate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN)
        {
            return length;
        }
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            return -1;
        }
        int n = Math.min(length, baudRate / 100);
        for (int i = 0; i < n; i++)
        {
            buffer[i] = nmea[position];
            position = (position + 1) % nmea.length;
        }
        return n;
    }
}
