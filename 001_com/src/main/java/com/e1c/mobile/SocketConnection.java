/*
 * Plain TCP implementation of ConnectionManager.Connection. open connects a new Socket to the host
 * and port with a ten-second timeout, the stream getters expose that socket, and close shuts it
 * down. Failures surface as a false open result or as ConnectionException with code 3 for the
 * streams and 6 for close.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketConnection implements ConnectionManager.Connection {

    private String host = null;
    private int port = 0;
    private Socket socket = null;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Each call creates a new Socket and replaces the reference; if connecting fails, the
     * unconnected socket stays assigned and false is returned.
     */
    public boolean open() {
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket = new Socket();
        try {
            socket.connect(socketAddress, 10000);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void close() throws ConnectionException {
        try {
            // Closing without a socket does nothing. Input and output are shut down before close;
            // the socket is closed and the reference cleared even when a shutdown fails.
            if (socket == null)
                return;
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
            } finally {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream getOutputStream() throws ConnectionException {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting OutputStream", 3);
        }
    }

    @Override
    public InputStream getInputStream() throws ConnectionException {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting InputStream", 3);
        }
    }
}
