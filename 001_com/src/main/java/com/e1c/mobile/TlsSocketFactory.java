/*
 * Wraps another SSLSocketFactory so every socket it creates has all supported protocols enabled
 * except those whose names begin with "SSL". Each createSocket overload delegates first and then
 * passes the result through the same protocol filter. Cipher suite queries are forwarded
 * unchanged.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory{
    private SSLSocketFactory delegate;
    TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket are returned untouched. Null names and names starting with
     * "SSL" are dropped, so supported {SSLv3, TLSv1, TLSv1.2} becomes {TLSv1, TLSv1.2}. Every
     * remaining supported protocol is enabled, including ones the delegate left disabled. If none
     * remain, the socket keeps its current enabled list instead of getting an empty one.
     */
    private Socket enableAllProtocols(Socket s) {
        if(s instanceof SSLSocket){
            String[] protocols = ((SSLSocket) s).getSupportedProtocols();
            List<String> enabled = new ArrayList<>();
            for (String protocol : protocols) {
                if (protocol != null && !protocol.startsWith("SSL")) {
                    enabled.add(protocol);
                }
            }
            if (!enabled.isEmpty()) {
                ((SSLSocket) s).setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableAllProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableAllProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableAllProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableAllProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableAllProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableAllProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
