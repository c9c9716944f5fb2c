/*
 * Gives native callers a blocking TLS client socket whose network work runs on other threads.
 * Connect runs the TCP connect, handshake and host name check in an AsyncTask and waits for it,
 * and the two stream fields are set only when every step succeeds. isReadable and isWritable only
 * test those fields. ReadBytes and SendBytes pass a buffer and length to a new worker thread
 * through the shared transfer object, then wait on its monitor until the worker stores the byte
 * count, or -1, and notifies. Disconnect closes and clears the streams and socket on its own
 * thread and does not wait.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

class SimpleSSLSocket {

    private String host;
    private int port;
    private SSLSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Hand-off slot between a caller and one worker. The caller holds this monitor while it starts
     * the worker, so the worker can enter only after wait() releases it, and its notify cannot
     * arrive before the caller is waiting.
     */
    private final SharedBuffer transfer = new SharedBuffer();

    @Keep
    public SimpleSSLSocket() {
    }

    @Keep
    public boolean Connect(String host, int port) {
        this.host = host;
        this.port = port;

        try {
            ConnectTask authTask = new ConnectTask();
            authTask.execute();
            // get blocks until doInBackground returns. Errors in the task are only printed, so
            // success is judged by whether both streams were set; an exception thrown by get
            // itself gives false.
            authTask.get();

            if (outputStream == null) {
                return false;
            }

            return inputStream != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Keep
    public void Disconnect() {
        new CloseThread().start();
    }

    /**
     * length is the most bytes to read into buffer. The result is what read returned, or -1 if the
     * stream was missing before the call or by the time the worker ran, or the read threw.
     */
    @Keep
    public int ReadBytes(byte[] buffer, int length) {
        int result = -1;
        if (isReadable()) {
            synchronized (transfer) {
                transfer.length = length;
                transfer.data = buffer;
                new ReadThread().start();
                try {
                    transfer.wait();
                } catch (InterruptedException ignored) {
                }
                result = transfer.length;
            }
        }
        return result;
    }

    @Keep
    public int SendBytes(byte[] buffer, int length) {
        int result = -1;
        if (isWritable()) {
            synchronized (transfer) {
                transfer.length = length;
                // The worker writes a copy, so the caller's array is not the one used during the
                // write.
                transfer.data = buffer.clone();
                new WriteThread().start();
                try {
                    transfer.wait();
                } catch (InterruptedException ignored) {
                }
                // The worker leaves length unchanged on success, so writing 512 bytes reports 512;
                // a failed write reports -1.
                result = transfer.length;
            }
        }
        return result;
    }

    @Keep
    public boolean isReadable() {
        return inputStream != null;
    }

    @Keep
    public boolean isWritable() {
        return outputStream != null;
    }

    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSLContext trustContext = SSLContext.getInstance("SSL");

                // Null key managers, trust managers and random source make init use the platform
                // defaults, so startHandshake checks the server chain against the system's trusted
                // roots.
                trustContext.init(null, null, null);
                Socket plainSocket = new Socket(host, port);
                // Layers TLS over the already connected plain socket. false means closing the SSL
                // socket leaves plainSocket open, which is why both are closed on a mismatch.
                socket = (SSLSocket) trustContext.getSocketFactory().createSocket(plainSocket, host, port, false);
                socket.startHandshake();
                // The handshake checks the chain but not that it names host, so the default HTTPS
                // host name verifier checks that here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                    socket.close();
                    plainSocket.close();
                    socket = null;
                    throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
                }
                // Reached only after both checks pass; Connect reads these fields to decide
                // success.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private class SharedBuffer {
        public byte[] data;
        public int length;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronized (transfer) {
                int len = transfer.length;
                // Preset to -1 so that a missing stream or an IOException both report failure.
                transfer.length = -1;
                // Disconnect may have cleared the stream since the caller checked it.
                InputStream input = inputStream;
                try {
                    if (input != null)
                        transfer.length = input.read(transfer.data, 0, len);
                } catch (IOException e) { }
                // Wakes the caller in ReadBytes, which reads the result once this thread leaves
                // the monitor.
                transfer.notify();
            }
        }
    }

    private class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronized (transfer) {
                OutputStream output = outputStream;
                try {
                    if (output == null)
                        throw new IOException("disconnected");
                    output.write(transfer.data, 0, transfer.length);
                } catch (IOException ex) {
                    transfer.length = -1;
                }
                transfer.notify();
            }
        }
    }

    /**
     * Closes output, input, then socket, ignoring close errors and nulling each field, so later
     * ReadBytes and SendBytes calls return -1 at once.
     */
    private class CloseThread extends Thread {
        @Override
        public void run() {
            super.run();

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { }

                outputStream = null;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }

                inputStream = null;
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { }

                socket = null;
            }
        }
    }
}
