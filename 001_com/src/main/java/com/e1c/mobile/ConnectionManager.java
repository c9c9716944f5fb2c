/*
 * Static holder of a single current Connection. connect builds a BluetoothConnection or
 * SocketConnection by type, keeps the current one if it is equal, and otherwise closes it and
 * opens the new one. The stream getters and disconnect act on whichever connection is current.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Менеджер подключения к Bluetooth и Socket
 * Поддерживает только 1 активное подключение
 */
public class ConnectionManager {

    public static long keepAliveInterval = 0;

    private static Connection connection = null;

    /**
     * A non-zero interval also starts Bluetooth discovery; zero only stores the value.
     */
    public static void setKeepAliveInterval(long interval) {
        keepAliveInterval = interval;

        if (interval == 0)
            return;

        BluetoothConnection.startDiscovery();
    }

    public static boolean connect(final String host, final String mac, final int port,
                                  final int type) {
        Connection newConn = null;

        try {
            // type 0 - Bluetooth, type 1 - socket (the address is used as the host)
            if (type == 0)
                newConn = new BluetoothConnection(host, mac);
            else if (type == 1)
                newConn = new SocketConnection(mac, port);
            // Any other type returns false and leaves the current connection alone.
            if (newConn == null)
                return false;

            if (connection != null)
                if (connection.equals(newConn)) {
                    return true;
                } else
                    try {
                        // The old connection is closed before the new one opens, and close errors
                        // are only printed. If open then fails, connect returns false and the
                        // closed old connection stays referenced.
                        connection.close();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
            if (newConn.open()) {
                connection = newConn;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * disconnect closes the connection but keeps the reference, so a later connect still compares
     * against it and closes it again.
     */
    public static void disconnect() throws ConnectionException {
        if (connection != null)
            connection.close();
    }

    public static OutputStream getOutputStream() throws ConnectionException {
        // Returns null when no connection was ever opened.
        if (connection == null)
            return null;

        return connection.getOutputStream();
    }

    public static InputStream getInputStream() throws ConnectionException {
        if (connection == null)
            return null;

        return connection.getInputStream();
    }

    public interface Connection {
        boolean open();

        void close() throws ConnectionException;

        OutputStream getOutputStream() throws ConnectionException;

        InputStream getInputStream() throws ConnectionException;
    }

}
