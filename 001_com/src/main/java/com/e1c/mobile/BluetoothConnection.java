/*
 * Provides a Bluetooth serial socket connection for ConnectionManager, plus a static discovery
 * that reports imaging-class devices to native code as printers. Discovery registers a broadcast
 * receiver that forwards found devices and unregisters itself when the adapter reports the search
 * finished, and a static flag prevents overlapping searches. Both discovery and open first ask the
 * user to enable Bluetooth if it is off, blocking until the request is answered. A connection
 * resolves its device by address in open, connects an RFCOMM socket and exposes the socket's
 * streams until close. Failures come back as BluetoothException with a numeric code, or as a false
 * return.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection implements ConnectionManager.Connection
{
    /**
     * Fetched once when the class loads; null when the device has no Bluetooth, which
     * startDiscovery and open check.
     */
    static private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * True from startDiscovery until the finished broadcast arrives, or until the search fails to
     * start; guards against a second search.
     */
    static private boolean discovering = false;

    static private native void nativeOnPrinterFound(String model, String address, long autoReconnectInterval);

    static private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass btClass = device.getBluetoothClass();

                // Only devices whose major class is imaging are reported, with the keep-alive
                // interval passed as their auto-reconnect interval.
                if (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                {
                    nativeOnPrinterFound(device.getName(), device.getAddress(), ConnectionManager.keepAliveInterval);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                App.sActivity.unregisterReceiver(discoveryReceiver);
                // The receiver is unregistered before the flag is cleared, so the next search can
                // register it again.
                discovering = false;
            }
        }
    };

    static public void startDiscovery()
    {
        // Code 1 covers a missing adapter, a refused enable request and a missing permission; code
        // 2 means a search is already running.
        if (adapter == null)
        {
            throw new BluetoothException("BluetoothAdapter is null", 1);
        }
        if (discovering)
        {
            throw new BluetoothException("Search already running", 2);
        }

        try
        {
            if (!adapter.isEnabled())
            {
                // Blocks until the user answers the enable request, after which the adapter state
                // is checked again.
                requestEnable();
            }
            // Если включить не получилось - ошибка
            if (!adapter.isEnabled())
            {
                throw new BluetoothException("BluetoothAdapter is null", 1);
            }

            discovering = true;

            // A scan that is already running is cancelled so this search starts fresh.
            if (adapter.isDiscovering())
            {
                adapter.cancelDiscovery();
            }

            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                App.sActivity.registerReceiver(discoveryReceiver, filter);
            }

            // Runs asynchronously; results arrive through discoveryReceiver.
            adapter.startDiscovery();
        }
        catch (SecurityException ex)
        {
            // A missing permission surfaces as SecurityException and is turned into code 1. A
            // search that did not start leaves no flag or receiver behind.
            ex.printStackTrace();
            if (discovering)
            {
                discovering = false;
                try
                {
                    App.sActivity.unregisterReceiver(discoveryReceiver);
                }
                catch (IllegalArgumentException notRegistered)
                {
                }
            }
            throw new BluetoothException("Need BLUETOOTH permission", 1);
        }
    }

    // Запрашивает включение Bluetooth у пользователя и ждёт результата
    static private void requestEnable()
    {
        // Armed before the request is posted so the signal is ready before any answer can notify
        // it.
        App.ThreadSignal listener = App.activityResultSignal;
        listener.arm();

        App.sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Request code 3000 identifies this request when the activity result comes
                    // back.
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    App.sActivity.startActivityForResult(intent, 3000);
                }
                catch(ActivityNotFoundException e)
                {
                    // No activity can handle the request, so the waiter is released at once and
                    // the calling thread does not block forever.
                    App.activityResultSignal.notifyWaiter();
                }
            }
        });
        // Blocks the calling thread until notifyWaiter is called on the same signal; the caller
        // then checks again whether Bluetooth is on.
        listener.awaitSignal();
    }

    static public void noOp()
    {
    }

    private String address;
    private BluetoothDevice remoteDevice = null;
    private BluetoothSocket socket = null;

    /**
     * The name is not used; the device is resolved from the address only when open runs.
     */
    public BluetoothConnection(String name, String address)
    {
        this.address = address;
    }

    @Override
    public boolean open()
    {
        // A device without Bluetooth has no adapter.
        if (adapter == null)
        {
            return false;
        }
        try
        {
            // Bluetooth that is off triggers the same blocking enable request as discovery; a
            // refusal or a missing permission gives false.
            if (adapter.isEnabled() == false)
            {
                requestEnable();
            }

            if (adapter.isEnabled() == false)
            {
                return false;
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            // The default adapter is queried again here rather than taken from the static field.
            remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            if (remoteDevice != null)
            {
                socket = remoteDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB" /*SPP*/));
                // Blocks until the link is up or fails; on IOException open returns false and the
                // unconnected socket stays in the field.
                socket.connect();
                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close()
    {
        try
        {
            // Closing a connection that never opened or is already closed does nothing.
            if (socket == null)
            {
            	return;
            }

            // Both streams are closed before the socket; an IOException becomes error code 6 and
            // leaves the socket field set.
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();

            socket = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new BluetoothException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        // Returns null when not opened; failing to get the stream is error code 3.
        if (socket != null)
        {
            try
            {
                return socket.getOutputStream();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new BluetoothException("Error during getting OutputStream", 3);
            }
        }

        return null;
    }

    @Override
    public InputStream getInputStream()
    {
        // Returns null when not opened; failing to get the stream is error code 3.
        if (socket != null)
        {
            try
            {
                return socket.getInputStream();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new BluetoothException("Error during getting InputStream", 3);
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Connections are equal when they resolved the same remote device, which happens only in
        // open.
        if (!(obj instanceof BluetoothConnection))
        {
            return false;
        }

        BluetoothConnection other = (BluetoothConnection)obj;

        return this.remoteDevice.equals(other.remoteDevice);
    }
}
