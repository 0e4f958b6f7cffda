package obreria.com.externgnss;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.BlockingQueue;

/**
 * Reads a USB serial (CDC) GNSS receiver through Android's USB host API and puts every byte it
 * sends into the queue that NMEAParser drains.
 */
public class SerialUSB
{
    private Context context;
    private BlockingQueue<Byte> rawSerialByteDataQueue;
    private UsbManager usbManager;
    private UsbDevice usbDevice = null;
    private boolean connected = false;
    private int baudRate = 0;

    public SerialUSB(Context context, BlockingQueue<Byte> rawSerialByteDataQueue)
    {
        this.context = context;
        this.rawSerialByteDataQueue = rawSerialByteDataQueue;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The first attached USB device is taken as the receiver.
     */
    public boolean findSerialDevice()
    {
        for (UsbDevice device : usbManager.getDeviceList().values())
        {
            usbDevice = device;
            return true;
        }
        return false;
    }

    /**
     * Without USB permission this asks for it and stays unconnected. Otherwise it claims the
     * portNum-th interface that has a bulk IN endpoint, sets the line to baudRate 8N1 and starts
     * a thread that reads that endpoint into the queue.
     */
    public void connect(int baudRate, int portNum)
    {
        if (!usbManager.hasPermission(usbDevice))
        {
            Intent intent = new Intent(MainActivity.INTENT_ACTION_GRANT_USB);
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }

        for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
        {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            UsbEndpoint bulkIn = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++)
            {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    bulkIn = endpoint;
                }
            }

            if (bulkIn != null && portNum-- == 0)
            {
                startReading(usbInterface, bulkIn, baudRate);
                return;
            }
        }
    }

    private void startReading(UsbInterface usbInterface, final UsbEndpoint bulkIn, int baudRate)
    {
        final UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null || !connection.claimInterface(usbInterface, true))
        {
            return;
        }

        // CDC SET_LINE_CODING: rate (little endian), 1 stop bit, no parity, 8 data bits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8};
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 1000);
        this.baudRate = baudRate;
        connected = true;

        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[1024];
                int n;
                // A failed transfer (the receiver was detached) ends the thread.
                while ((n = connection.bulkTransfer(bulkIn, buffer, buffer.length, 0)) >= 0)
                {
                    for (int i = 0; i < n; i++)
                    {
                        rawSerialByteDataQueue.add(buffer[i]);
                    }
                }
            }
        }).start();
    }

    public boolean isConnected()
    {
        return connected;
    }

    public int getUsbDeviceVendorId()
    {
        return usbDevice.getVendorId();
    }

    public int getDeviceId()
    {
        return usbDevice.getDeviceId();
    }

    public int getBaudRate()
    {
        return baudRate;
    }
}
