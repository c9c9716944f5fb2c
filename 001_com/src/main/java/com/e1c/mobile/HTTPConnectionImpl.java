/*
 * Carries one HTTP or HTTPS request for native code over HttpURLConnection and reports the outcome
 * through static native callbacks keyed by a native handle. Native code calls create, then the
 * setters, then sendRequest once. sendRequest loops over sending, retrying transient failures,
 * answering 401 challenges and following 301/302 redirects, opening a fresh connection for each
 * leg and reapplying method, timeouts, headers, auth header and SSL settings. SSL socket factories
 * are cached process-wide in sslCache under a hash of the certificate inputs. NTLM-style tokens,
 * also sent under the Negotiate name, are built and parsed with the little-endian helpers,
 * NtlmFields and NtlmChallenge.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Each instance is single-use: sendRequest ends by disconnecting and nulling connection, so a
 * second sendRequest, like the setters that check connection, does nothing. If opening the URL
 * fails in the constructor, the error is already reported and connection stays null.
 */
public class HTTPConnectionImpl {
    /**
     * Guards the shared buffer while it is filled, whether draining a response, streaming the
     * request body or passing response chunks to native code.
     */
    private final Object lock = new Object();
    /**
     * (int) 10e3 is 10000, so bodies move in chunks of at most 10000 bytes.
     */
    private byte[] buffer = new byte[(int) 10e3];

    /**
     * Every native callback receives this handle; sendRequest also stores it in the SslEntry
     * thread-local for client certificate selection.
     */
    private long nativeHandle;
    private HttpURLConnection connection;
    private InputStream requestBody;
    /**
     * Flat list of name, value pairs filled by addRequestHeader, so its size is always even and
     * applyRequestSettings reads it two entries at a time.
     */
    private List<String> requestHeaders = new ArrayList<>(10);
    private String requestMethod;
    /**
     * Redirects still allowed: 0 stops following, a positive count drops by one per redirect, and
     * a negative value is never decremented, so it allows any number.
     */
    private int redirectsLeft;
    /**
     * Milliseconds for both connect and read timeouts; zero or negative selects the fallback in
     * applyRequestSettings.
     */
    private int timeout;
    private String user;
    private String password;
    /**
     * Schemes the caller permits, tested in handleUnauthorized: 0x1 allows Basic, bits within 0x48
     * allow NTLM and bits within 0x84 allow Negotiate.
     */
    private int authMethods;
    /**
     * Scheme in use: 0 means none chosen yet and lets handleUnauthorized pick one from the
     * server's WWW-Authenticate headers; 1 is Basic; other values are tested against the 0x84 and
     * 0x48 masks.
     */
    private int authScheme;
    private static HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Shared by all instances: getSslConfig adds entries under computeCacheKey and evicts those
     * idle over 30 minutes; clearSslCache empties it.
     */
    private static Map<String, SslEntry> sslCache = new HashMap<>();

    @Keep
    public static HTTPConnectionImpl create(long nativeHandle, String url, String method) {
        return new HTTPConnectionImpl(nativeHandle, url, method);
    }

    private HTTPConnectionImpl(long nativeHandle, String url, String method) {
        Utils.logInfo("HTTPConnectionImpl( " + url + ", " + method + " )");
        this.nativeHandle = nativeHandle;
        try {
            this.requestMethod = method;
            openConnection(url);
        }
        catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Turns an exception into a message and a numeric code for NativeError. The message falls back
     * from the localized message to getMessage to toString, so it is never null.
     */
    private void reportError(Exception ex) {
        Utils.logError(this + ".onError( " + ex + " )");
        String message = ex.getLocalizedMessage();
        if (message == null) message = ex.getMessage();
        if (message == null) message = ex.toString();
        int result;

        // Checked first, so SocketTimeoutException, a subclass of InterruptedIOException, also
        // maps to 28.
        if (ex instanceof InterruptedIOException) {
            result = 28; // timed out
        }
        else if (ex instanceof ConnectException) {
            result = 7; // connection failed
        }
        else if (ex instanceof UnknownHostException) {
            result = 6; // host name not resolved
        }
        else if (ex instanceof SSLPeerUnverifiedException || ex instanceof SSLHandshakeException) {
            result = 60; // SSL handshake failed
        }
        else {
            result = 90; // not defined
        }

        NativeError(nativeHandle, message, result);
    }

    /**
     * NativeWriteResult returning false makes pumpResponseBody stop reading early.
     */
    static native void NativeAddResponseHeader(long nativeHandle, String header);
    static native boolean NativeWriteResult(long nativeHandle, byte[] body, int size);
    static native void NativeResultStatus(long nativeHandle, int code);
    static native void NativeError(long nativeHandle, String message, int code);
    static native void NativeSetEffectiveAuth(long nativeHandle, int scheme);

    /**
     * NativeCalcMD4 writes into the caller's array; createAuthenticateMessage passes a 16-byte
     * array and the UTF-16LE password bytes.
     */
    static native void NativeCalcMD4(byte[] data, byte[] result);
    static native int NativeChooseClientCertificate(long nativeHandle, byte[][] certificates);

    /**
     * One cached SSL setup: the socket factory installed on HttpsURLConnection, an optional host
     * name verifier, and the time of last use for eviction.
     */
    static class SslEntry {
        // Entries are shared by requests on different threads, and the client certificate is
        // chosen on the thread whose request makes the handshake.
        final ThreadLocal<Long> nativeHandle = new ThreadLocal<>();
        SSLSocketFactory socketFactory;
        HostnameVerifier hostnameVerifier;
        /**
         * Set by getSslConfig on every lookup, in System.currentTimeMillis units.
         */
        long lastUsed;
        /**
         * Uses the handle the current thread stored in sendRequest before piping the body;
         * sendRequest resets it to 0 in its finally block.
         */
        int chooseClientCertificate(byte[][] certificates) {
            return NativeChooseClientCertificate(nativeHandle.get(), certificates);
        }
    }

    /**
     * Bodies under 1024 bytes get no streaming mode and are left to HttpURLConnection's default
     * handling; a 500-byte body stays on the default path, a 2048-byte body streams with a fixed
     * length. It must run before anything is sent, which is why reopenTo calls it again for each
     * new connection.
     */
    private void setContentLength(long length) {
        if (length >= 1024) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                try {
                    // The long overload is found by reflection on KitKat and later; any failure
                    // leaves the default behaviour.
                    Method m = HttpURLConnection.class.getMethod("setFixedLengthStreamingMode",
                                                                 long.class);
                    m.invoke(connection, length);
                } catch (Throwable e) {
                    // Leave it too system to send chunked body
                }
            } else {
                // Older releases only offer the int overload, so the length is cast to int.
                connection.setFixedLengthStreamingMode((int) length);
            }
        }
    }

    /**
     * Reconnects to the same URL; used for authentication legs and for retries after a failed
     * send.
     */
    private void reopen(boolean readResponse) throws IOException {
        reopenTo(connection.getURL().toString(), readResponse);
    }

    private void redirect(String url) throws IOException {
        reopenTo(url, true);
    }

    /**
     * Replaces connection with a new one to url. The new connection carries none of the earlier
     * settings, so sendRequest reapplies them on its next pass. readResponse is false only after a
     * failed send, when there is no response to drain.
     */
    private void reopenTo(String url, boolean readResponse) throws IOException {
        if (readResponse) {
            // Drain the pending response before reconnecting
            InputStream errorStream = null;
            // The status is read first because getInputStream throws for error statuses, and the
            // branch below depends on it.
            int status = connection.getResponseCode();
            try {
                try {
                    errorStream = connection.getInputStream();
                } catch (IOException e) {
                    // A 2xx status whose input stream fails has nothing to drain; for other
                    // statuses the error stream is used, and it may be null when there is no body.
                    if (status >= 200 && status < 300) {
                        errorStream = null;
                    } else { // get error stream if it's safe to get
                        errorStream = connection.getErrorStream();
                    }
                }
                // Reading the pending body to its end and closing the stream finishes the response
                // before the connection is dropped.
                if (errorStream != null) {
                    synchronized (lock) {
                        //noinspection StatementWithEmptyBody
                        while (errorStream.read(buffer) != -1) {
                            /* ignore */
                        }
                    }
                }
            } finally {
                if (errorStream != null) {
                    try {errorStream.close();} catch (IOException e) {/*ignore*/}
                }
            }
        }

        // The old connection is disconnected before the new one opens, so connection always refers
        // to the current leg.
        disconnect();
        openConnection(url);

        // A body set earlier must be sent again: reset() rewinds requestBody and available()
        // supplies its length, which for the ByteArrayInputStream from setBody is the whole array.
        // This relies on requestBody supporting reset.
        if (requestBody != null) {
            connection.setDoOutput(true);
            requestBody.reset();
            setContentLength(requestBody.available());
        }
    }

    /**
     * Runs at the start of every pass in sendRequest, because each reopen creates a connection
     * without method, timeouts or headers.
     */
    private void applyRequestSettings() throws IOException {
        connection.setRequestMethod(requestMethod);
        // A non-positive timeout falls back to 1000000 ms, about 16.7 minutes, for both connect
        // and read.
        connection.setConnectTimeout(timeout > 0 ? timeout : 1000000);
        connection.setReadTimeout(timeout > 0 ? timeout : 1000000);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Disable connection reuse on these versions
            connection.setRequestProperty("Connection", "Close");
        }
        // Headers are added, not set, so repeated names are all sent; each pair is read as entries
        // i and i + 1.
        if (requestHeaders.size() > 0) {
            for (int i = 0; i < requestHeaders.size(); i += 2) {
                connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i + 1));
            }
        }
    }

    /**
     * Builds the sslCache key from every input createSslConfig uses: an MD5 digest encoded as
     * Base64 without line breaks, so 16 digest bytes give 24 characters. Equal inputs always give
     * the same key; null inputs add nothing to the digest.
     */
    private static String computeCacheKey(byte[] clientCertificate, String clientPass,
                                   boolean allowMisconfiguredCertificate,
                                   boolean checkServerCertificate,
                                   byte[][] clientEncryptedCertificates,
                                   byte[][] certificates)
                                   throws NoSuchAlgorithmException {
        String cacheKey = null;
        try {
            final MessageDigest hasher = MessageDigest.getInstance("MD5");
            if (clientCertificate != null) hasher.update(clientCertificate);
            if (clientPass != null) hasher.update(clientPass.getBytes("UTF-8"));
            // Each boolean adds one byte, so the two flags change the key even when all byte
            // arrays are empty.
            hasher.update((byte) (allowMisconfiguredCertificate ? 1 : 0));
            hasher.update((byte) (checkServerCertificate ? 1 : 0));
            if (clientEncryptedCertificates != null) {
                for (byte[] b : clientEncryptedCertificates) {
                    if (b != null) hasher.update(b);
                }
            }
            // A zero byte separates the encrypted client certificates from the certificates list.
            hasher.update((byte) 0);
            if (certificates != null) {
                for (byte[] b : certificates) {
                    if (b != null) hasher.update(b);
                }
            }

            // cacheKey stays null only when UTF-8 encoding is unsupported; getSslConfig asserts
            // that this does not happen.
            cacheKey = Base64.encodeToString(hasher.digest(), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            /* ignore */
        }

        return cacheKey;
    }

    /**
     * Builds a new SSLContext with one ClientKeyManager and one LenientTrustManager and stores its
     * socket factory in a fresh SslEntry. The entry is handed to ClientKeyManager before its
     * factory is set.
     */
    private SslEntry createSslConfig(byte[] clientCertificate, String clientPass,
                                     boolean allowMisconfiguredCertificate,
                                     boolean checkServerCertificate,
                                     byte[][] clientEncryptedCertificates,
                                     byte[][] certificates) throws Exception {
        SslEntry ssl = new SslEntry();
        ClientKeyManager km;
        // Supplying encrypted client certificates forces server checking on, whatever
        // checkServerCertificate was.
        if (clientEncryptedCertificates != null) {
            checkServerCertificate = true;
        }
        // With checking on, hostnameVerifier stays null and applySsl leaves the connection's own
        // verifier in place.
        if (!checkServerCertificate) {
            ssl.hostnameVerifier = allowAllHostnameVerifier;
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        km = new ClientKeyManager(clientCertificate, clientPass,
                                  allowMisconfiguredCertificate, ssl);
        // The trust manager receives the key manager's key info; the null third argument leaves
        // the choice of SecureRandom to the platform.
        sslContext.init(new KeyManager[] { km },
                        new TrustManager[] { new LenientTrustManager(certificates,
                                clientEncryptedCertificates, checkServerCertificate,
                                km.getKeyInfo()) }, null);

        ssl.socketFactory = sslContext.getSocketFactory();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ssl.socketFactory = new TlsSocketFactory(ssl.socketFactory);
        }
        return ssl;
    }

    /**
     * Drops all cached SSL setups; the next getSslConfig call builds a new one.
     */
    static void clearSslCache() {
        sslCache.clear();
    }

    /**
     * Looks up or builds the SslEntry for these inputs, stamps it with the current time, then
     * scans the whole cache for stale entries.
     */
    private SslEntry getSslConfig(byte[] clientCertificate, String clientPass,
                                  boolean allowMisconfiguredCertificate,
                                  boolean checkServerCertificate,
                                  byte[][] clientEncryptedCertificates,
                                  byte[][] certificates) throws Exception {
        final String cacheKey = computeCacheKey(clientCertificate, clientPass,
                allowMisconfiguredCertificate, checkServerCertificate, clientEncryptedCertificates,
                certificates);
        assert cacheKey != null;
        SslEntry ssl = sslCache.get(cacheKey);
        if (ssl == null) {
            ssl = createSslConfig(clientCertificate, clientPass, allowMisconfiguredCertificate,
                                  checkServerCertificate, clientEncryptedCertificates, certificates);
            sslCache.put(cacheKey, ssl);
        }
        ssl.lastUsed = System.currentTimeMillis();
        final Iterator<Map.Entry<String, SslEntry>> i = sslCache.entrySet().iterator();


        // Evict staled entries
        while (i.hasNext()) {
            final Map.Entry<String, SslEntry> entry =  i.next();
            // Idle time is measured against the entry just stamped, so that entry (difference 0)
            // always stays; the limit is 30 * 60 * 1000 = 1800000 ms, so an entry last used 31
            // minutes ago is removed.
            if (ssl.lastUsed - entry.getValue().lastUsed > 30 * 60 * 1000) {
                i.remove();
            }
        }
        return ssl;
    }

    /**
     * Only HTTPS connections get SSL settings; for plain HTTP it returns null and sendRequest
     * skips the thread-local handle.
     */
    private SslEntry applySsl(byte[] clientCertificate, String clientPass,
                              boolean allowMisconfiguredCertificate,
                              boolean checkServerCertificate,
                              byte[][] clientEncryptedCertificates,
                              byte[][] certificates) throws Exception {
        SslEntry ssl = null;
        if (connection instanceof HttpsURLConnection) {
            ssl = getSslConfig(clientCertificate, clientPass, allowMisconfiguredCertificate,
                               checkServerCertificate, clientEncryptedCertificates, certificates);
            HttpsURLConnection https = (HttpsURLConnection) connection;
            if (ssl.hostnameVerifier != null) {
                https.setHostnameVerifier(ssl.hostnameVerifier);
            }
            https.setSSLSocketFactory(ssl.socketFactory);
        }
        return ssl;
    }

    /**
     * Streams requestBody into the connection in buffer-sized chunks. Nothing is written unless a
     * body exists and doOutput was set. The stream is consumed here, which is why reopenTo rewinds
     * it before the next leg.
     */
    private void pipeRequestBody() throws IOException {
        OutputStream output = null;
        try {
            if (requestBody != null && connection.getDoOutput()) {
                int read;
                output = connection.getOutputStream();
                synchronized (lock) {
                    while ((read = requestBody.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                output.flush();
            }
        } finally {
            if (output != null) {
                try {output.close();} catch (IOException e) {/*ignore*/}
            }
        }
    }

    /**
     * Follows only 301 and 302 responses with a non-empty Location header. Location is resolved
     * against the current URL, so relative paths work. Returns true after reopening to the new
     * URL, and sendRequest then starts a new outer pass.
     */
    private boolean handleRedirect() throws IOException {
        if (this.redirectsLeft == 0) {
            return false;
        }
        final int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
            String url = connection.getHeaderField("Location");
            if (url != null && url.length() > 0) {
                redirect(new URL(connection.getURL(), url).toString());
                if (redirectsLeft > 0) {
                    --redirectsLeft;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Typed attributes indexed by their type code: types 1 to 5 and 9 hold UTF-16LE strings, 6 a
     * 4-byte int, 7 an 8-byte long, 8 and 10 raw bytes. They are read from and written to
     * little-endian type, length, value records ending with type 0.
     */
    static class NtlmFields {
        /**
         * Eleven slots cover type codes 0 to 10; slot 0 stays empty because type 0 ends the list.
         */
        private Object []values = new Object[11];

        /**
         * Reads records until a type of 0; only that terminator's type is consumed. Types outside
         * the switch, including codes above 10, are read and dropped. Example: bytes 02 00 04 00
         * 41 00 42 00 00 00 store the string AB under type 2 and stop.
         */
        void readFields(InputStream stream) throws IOException {
            for (int type; (type = readUShort(stream)) != 0; ) {
                int length = readUShort(stream);
                byte []value = new byte[length];
                //noinspection ResultOfMethodCallIgnored
                stream.read(value);
                switch (type) {
                case 1: case 2: case 3:
                case 4: case 5: case 9:
                    values[type] = new String(value, "UTF-16LE"); break;

                case 6:
                    ByteBuffer intBuffer = ByteBuffer.wrap(value);
                    intBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    values[type] = intBuffer.getInt(); break;

                case 7:
                    ByteBuffer longBuffer = ByteBuffer.wrap(value);
                    longBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    values[type] = longBuffer.getLong(); break;

                case 8: case 10:
                    values[type] = value; break;
                }
            }
        }

        /**
         * Writes stored attributes in ascending type order, whatever order they were set in, with
         * fixed lengths 4 and 8 for types 6 and 7. The trailing four zero bytes read back as type
         * 0, which ends readFields.
         */
        void writeFields(OutputStream stream) throws IOException {
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != null) {
                    writeUShort(stream, i);
                    switch (i) {
                    case 1: case 2: case 3: case 4: case 5: case 9:
                        byte []string = ((String)values[i]).getBytes("UTF-16LE");
                        writeUShort(stream, string.length);
                        stream.write(string); break;

                    case 6:
                        writeUShort(stream, 4);
                        writeUInt(stream, (Integer)values[i]); break;

                    case 7:
                        writeUShort(stream, 8);
                        writeULong(stream, (Long)values[i]); break;

                    case 8: case 10:
                        writeUShort(stream, ((byte[])values[i]).length);
                        stream.write((byte[])values[i]); break;
                    }
                }
            }
            writeUInt(stream, 0);
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            writeFields(dump);
            return dump.toByteArray();
        }

        /**
         * Returns null for a missing attribute.
         */
        String getString(int type) {return (String)values[type];}
        void setString(int type, String value) {values[type] = value;}

        /**
         * A missing value reads as 0; copying it with setLong then stores a present 0.
         */
        long getLong(int type) {
            return values[type] == null ? 0 : (long)values[type];
        }
        void setLong(int type, long value) {values[type] = value;}
    }

    /**
     * Little-endian 16-bit write: 0x1234 becomes bytes 34 12, and bits above 16 are dropped.
     */
    static void writeUShort(OutputStream stream, int value) throws IOException {
        stream.write(value & 0xff);
        stream.write((value >> 8) & 0xff);
    }

    /**
     * Low half first, then high half, each masked to 16 bits, so 0x00088207 is written as 07 82 08
     * 00.
     */
    static void writeUInt(OutputStream stream, int value) throws IOException {
        writeUShort(stream, (short) (value & 0xffff));
        writeUShort(stream, (short) ((value >> 16) & 0xffff));
    }

    /**
     * The int casts keep exactly the low and high 32 bits, written low half first.
     */
    static void writeULong(OutputStream stream, long value) throws IOException {
        writeUInt(stream, (int) (value & 0xffffffff));
        writeUInt(stream, (int) ((value >> 32) & 0xffffffff));
    }

    private static void writeUtf16(OutputStream stream, String string) throws IOException {
        stream.write(string.getBytes("UTF-16LE"));
    }

    /**
     * Reads a little-endian value from 0 to 65535 and throws IOException if the stream ends before
     * two bytes.
     */
    static int readUShort(InputStream stream) throws IOException {
        int lo = stream.read();
        int hi = stream.read();

        if (lo == -1 || hi == -1) {
            throw new IOException();
        }

        return (hi << 8) | lo;
    }

    /**
     * Combines two 16-bit halves; a high half of 0x8000 or more yields a negative int.
     */
    static int readUInt(InputStream stream) throws IOException {
        int lo = readUShort(stream);
        int hi = readUShort(stream);

        return (hi << 16) | lo;
    }

    /**
     * The low half is masked with 0xffffffffL so a negative int does not sign-extend into the high
     * 32 bits.
     */
    static long readULong(InputStream stream) throws IOException {
        long lo = readUInt(stream);
        long hi = readUInt(stream);

        return (hi << 32) | (lo & 0xffffffffL);
    }

    /**
     * Concatenates values in order by runtime type: byte[] as is, Short as 2 bytes, Integer as 4,
     * Long as 8, String as UTF-16LE. Plain int literals box to Integer, so a value must be cast to
     * short to take 2 bytes. Any other type throws RuntimeException.
     */
    private static byte[] encodeFields(Object... values) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            for (Object value : values) {
                if (value instanceof byte[]) {
                    stream.write((byte[]) value);
                }
                else if (value instanceof Short) {
                    writeUShort(stream, (short) value);
                }
                else if (value instanceof Integer) {
                    writeUInt(stream, (int) value);
                }
                else if (value instanceof Long) {
                    writeULong(stream, (long) value);
                }
                else if (value instanceof String) {
                    writeUtf16(stream, (String) value);
                }
                else {
                    throw new RuntimeException();
                }
            }
            stream.close();
        } catch (IOException e) {
            /* ignore */
        }
        return stream.toByteArray();
    }

    /**
     * Parses the server's challenge token: checks the signature and type 2, skips fixed fields,
     * keeps the 8 bytes after the flags in timestamp and, when flag 0x800000 is set, the attribute
     * list in attributes. Short or mismatched input throws IOException.
     */
    static class NtlmChallenge {
        NtlmFields attributes = new NtlmFields();
        long timestamp;

        NtlmChallenge(byte []message) throws IOException {
            ByteArrayInputStream stream = new ByteArrayInputStream(message);
            if (readULong(stream) != 0x005053534D4C544EL) { /* Signature */
                throw new IOException();
            }

            if (readUInt(stream) != 0x2) { /* Type */
                throw new IOException();
            }

            int domainNameSize    = readUShort(stream);
            /*int domainNameSpace =*/ readUShort(stream);
            int domainNameOffset  = readUInt(stream);

            if (domainNameSize > 0) {
                // The name itself is not kept, it is only decoded
                new String(message, domainNameOffset, domainNameSize, "UTF-16LE");
            }

            int flags = readUInt(stream);
            // These 8 bytes feed both HMAC computations in createAuthenticateMessage; the
            // following 8 are skipped.
            timestamp = readULong(stream);
            readULong(stream);

            int targetInfoOffset = 0;
            // With flag 0x800000, the next 8 bytes are length, space and offset of the attribute
            // list; only the offset is kept.
            if ((flags & 0x800000) != 0) {
                readUShort(stream);
                readUShort(stream);
                targetInfoOffset = readUInt(stream);
            }
            // With flag 0x2000000, 8 more bytes follow and are skipped to keep the position
            // consistent.
            if ((flags & 0x2000000) != 0) {
                readULong(stream);
            }
            // The attribute list is read from its offset to the end of message, separately from
            // the sequential stream.
            if ((flags & 0x800000) != 0) {
                attributes.readFields(new ByteArrayInputStream(message, targetInfoOffset,
                        message.length - targetInfoOffset));
            }
        }
    }

    /**
     * Builds the opening token: 8-byte signature, 4-byte type 1, 4-byte flags and two 8-byte zero
     * fields, 32 bytes in all. addAuthHeader sends it while no challenge is stored.
     */
    private static byte[] negotiateMessage() {
        return encodeFields(0x005053534D4C544EL,     /* Signature */
                            0x00000001,              /* Type */
                            0x00088207,              /* Flags */
                            0x0L,
                            0x0L);
    }

    /**
     * Builds the type 3 reply to a parsed challenge. NativeCalcMD4 over the UTF-16LE password
     * gives a 16-byte key; HMAC-MD5 of the upper-cased user name followed by the domain gives
     * userSessionKey, which keys both responses.
     */
    private byte []createAuthenticateMessage(NtlmChallenge challenge)
                    throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        byte clientChallenge [] = new byte[8];
        new SecureRandom().nextBytes(clientChallenge);
        String domainName = challenge.attributes.getString(2);
        String userName   = user;
        int userDomainDelim;
        if ((userDomainDelim = userName.indexOf('\\')) != -1) {
            domainName = userName.substring(0, userDomainDelim).toUpperCase();
            userName   = userName.substring(userDomainDelim + 1);
        } else if ((userDomainDelim = user.lastIndexOf('@')) != -1) {
            domainName = userName.substring(userDomainDelim + 1).toUpperCase();
            userName   = userName.substring(0, userDomainDelim);
        }

        byte[] passMd4 = new byte[16];
        NativeCalcMD4(password.getBytes("UTF-16LE"), passMd4);

        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(passMd4, mac.getAlgorithm()));
        byte[] userSessionKey = mac.doFinal((userName.toUpperCase() + domainName).getBytes("UTF-16LE"));
        mac.init(new SecretKeySpec(userSessionKey, mac.getAlgorithm()));

        // Shifts the millisecond clock by a fixed offset and multiplies by 10; a clock of 0 would
        // give 116444736000000.
        long windowsTime = (System.currentTimeMillis() + 11644473600000L) * 10L;
        // Only types 1 to 5 and 7 are copied; missing strings stay absent, while type 7 is always
        // written, as 0 if the challenge lacked it.
        NtlmFields targetInfo = new NtlmFields();
        targetInfo.setString(3, challenge.attributes.getString(3));
        targetInfo.setString(4, challenge.attributes.getString(4));
        targetInfo.setString(1, challenge.attributes.getString(1));
        targetInfo.setString(2, challenge.attributes.getString(2));
        targetInfo.setString(5, challenge.attributes.getString(5));

        targetInfo.setLong(7, challenge.attributes.getLong(7));
        byte[] targetInfoBytes = targetInfo.toBytes();

        // Every plain int literal here, including 0x0101, is written as 4 bytes; windowsTime and
        // clientChallenge take 8 each.
        byte[] blob = encodeFields(0x0101,              /* Blob Signature */
                                   0x00000000,          /* Reserved */
                                   windowsTime,         /* Timestamp */
                                   clientChallenge,     /* Challenge */
                                   0x00000000,
                                   targetInfoBytes,     /* Target Information */
                                   0x00000000);

        // NT response: HMAC of the challenge's 8 bytes plus the blob, followed by the blob. LM
        // response: HMAC of the same 8 bytes plus clientChallenge, followed by clientChallenge, so
        // 16 + 8 = 24 bytes.
        byte[] ntChallenge= mac.doFinal(encodeFields(challenge.timestamp, blob));
        byte[] nonce = encodeFields(ntChallenge, blob);

        mac.reset();

        byte[] lmChallenge = mac.doFinal(encodeFields(challenge.timestamp, clientChallenge));
        byte[] lmResponse = encodeFields(lmChallenge, clientChallenge);

        byte[] domainNameBytes = domainName.getBytes("UTF-16LE");
        byte[] userNameBytes = userName.getBytes("UTF-16LE");
        byte[] workstation = "WORKSTATION".getBytes("UTF-16LE");

        // The fixed header is 64 bytes: 8 signature, 4 type, five 8-byte descriptors (2-byte
        // length twice, 4-byte offset), 8 session key, 4 flags. Payloads start at 64 in the order
        // LM, NT, domain, user, workstation, each offset adding the lengths before it.
        return encodeFields(0x005053534D4C544EL,                  /* Signature */
                            0x00000003,                           /* Type */
                            (short) lmResponse.length,            /* LM length */
                            (short) lmResponse.length,            /* LM length */
                            64,                                   /* LM offset */
                            (short) nonce.length,                 /* NTLM length */
                            (short) nonce.length,                 /* NTLM length */
                            64 + lmResponse.length,               /* NTLM offset */
                            (short) domainNameBytes.length,       /* Domain length */
                            (short) domainNameBytes.length,       /* Domain length */
                            64 + lmResponse.length + nonce.length,/* Domain offset */
                            (short) userNameBytes.length,         /* User length */
                            (short) userNameBytes.length,         /* User length */
                            64 + lmResponse.length + nonce.length + domainNameBytes.length,
                                                                  /* User offset */
                            (short) workstation.length,           /* Workstation length */
                            (short) workstation.length,           /* Workstation length */
                            64 + lmResponse.length + nonce.length + domainNameBytes.length +
                                            userNameBytes.length, /* Workstation offset */
                            0x0L,                                 /* Empty session key */
                            0x00088205,                           /* Flags */
                            lmResponse,                           /* LM response */
                            nonce,                                /* NTLM response */
                            domainNameBytes,                      /* Domain */
                            userNameBytes,                        /* User */
                            workstation);                         /* Workstation */
    }

    /**
     * Adds the Authorization header for this pass. For NTLM or Negotiate, state[0] null sends the
     * opening token and an NtlmChallenge sends the reply; Basic ignores state. Nothing is added
     * without a user name or before a scheme is chosen.
     */
    private void addAuthHeader(Object[] state) {
        if (this.user == null || this.user.isEmpty() || authScheme == 0) {
            return;
        }

        // Only the Basic branch uses this; null becomes an empty password.
        final String password = this.password == null ? "" : this.password;
        if (authScheme == 1) { // Basic
            final String auth = user + ":" + password;
            connection.addRequestProperty("Authorization", "Basic " +
                                          Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        } else if ((authScheme & (0x48 | 0x84)) != 0) { // NTLM or Negotiate
            final String authScheme = ((this.authScheme & 0x84) != 0)
                                                                         ? "Negotiate" : "NTLM";
            try {
                final byte []body = state[0] == null ?
                                    negotiateMessage() :
                                    createAuthenticateMessage((NtlmChallenge) state[0]);

                final String auth = Base64.encodeToString(body, Base64.NO_WRAP);
                connection.addRequestProperty("Authorization", authScheme + " " + auth);
            }
            catch (Exception ex) {
                // Token building failures only print a stack trace, so the request goes out
                // without an Authorization header.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decides whether a 401 leads to another pass on the same URL; returning true means the
     * connection was already reopened and sendRequest will add the next header.
     */
    private boolean handleUnauthorized(Object[] state) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED ||
            authMethods == 0) {
            return false;
        }

        // Determine what auth scheme we're suppose to use, if not explicitly specified by the user
        boolean retry = false;
        // The WWW-Authenticate values are scanned in the server's order and the first naming a
        // permitted scheme wins, so header order decides, not a fixed preference. The choice is
        // reported via NativeSetEffectiveAuth.
        if (authScheme == 0) {
            retry = true;

            final Map<String, List<String>> headers = connection.getHeaderFields();
            final List<String> authenticate = headers.get("WWW-Authenticate");
            if (authenticate != null) {

                for (String authHeader : authenticate) {
                    int schemeDelim = authHeader.indexOf(' ');
                    if (schemeDelim >= 0) {
                        authHeader = authHeader.substring(0, schemeDelim);
                    }
                    if (authHeader.equals("Negotiate") && (authMethods & 0x84) != 0) {
                        // Only permitted bits within the mask are kept: authMethods 0x4D with
                        // Negotiate gives 0x04.
                        authScheme = authMethods & 0x84;
                        NativeSetEffectiveAuth(nativeHandle, authScheme);
                        break;
                    } else if (authHeader.equals("NTLM") && (authMethods & 0x48) != 0) {
                        authScheme = authMethods & 0x48;
                        NativeSetEffectiveAuth(nativeHandle, authScheme);
                        break;
                    } else if (authHeader.equals("Basic") &&
                               (authMethods & 1) != 0) {
                        authScheme = 1;
                        NativeSetEffectiveAuth(nativeHandle, authScheme);
                        break;
                    }
                }
            }
        }

        // Without a chosen scheme or a user name the 401 is final.
        if (authScheme == 0 || this.user == null || this.user.isEmpty()) {
            return false;
        }
        else if (authScheme == 1) {
            // Basic chosen on this 401: resend once with credentials and mark state. A later 401,
            // or the first 401 when Basic was set explicitly and already sent, ends the loop and
            // the 401 is reported.
            if (retry && state[0] == null) {
                reopen(true);
                state[0] = this;
                return true;
            }
            state[0] = this;
            return false;
        } else {
            // NTLM or Negotiate just chosen: resend so addAuthHeader sends the opening token.
            if (retry) {
                reopen(true);
                return true;
            }

            // Otherwise the 401 carries the server token: the first value containing a space has
            // the text after it Base64-decoded and parsed, and the reply goes out on the next
            // pass.
            final Map<String, List<String>> headers = connection.getHeaderFields();
            final List<String> authenticate = headers.get("WWW-Authenticate");
            for (String authHeader: authenticate) {
                int tokenDelim = authHeader.indexOf(' ');
                if (tokenDelim == -1) {
                    continue;
                }

                final String challenge = authHeader.substring(tokenDelim + 1);
                state[0] = new NtlmChallenge(Base64.decode(challenge, 0));
                reopen(true);
                return true;
            }

            return false;
        }
    }
    /**
     * Emits one name: value line per value, so a header with several values produces several
     * lines.
     */
    private void copyResponseHeaders() {
        final Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers.size() > 0) {
            for (String key : headers.keySet()) {
                for (String value : headers.get(key)) {
                    reportHeader(key + ": " + value);
                }
            }
        }
    }

    /**
     * Passes the body to native code chunk by chunk until the stream ends or NativeWriteResult
     * returns false. For 2xx a failing input stream is an error; other statuses fall back to the
     * error stream.
     */
    private void pumpResponseBody(int status) throws IOException {
        InputStream input = null;
        try {
            int read;
            try {
                input = connection.getInputStream();
            } catch (IOException e) {
                if (status >= 200 && status < 300) {
                    throw e;
                } else { // get error stream if it's safe to get
                    input = connection.getErrorStream();
                }
            }
            synchronized (lock) {
                // A response with no body has no error stream.
                while (input != null && (read = input.read(buffer)) != -1 && NativeWriteResult(nativeHandle, buffer, read)) {
                    /* ignore */
                }
            }
        } finally {
            if (input != null) {
                try {input.close();} catch (IOException e) {/*ignore*/}
            }
        }
    }

    /**
     * getResponseCode sends the request and reads the status, so send failures surface here.
     * ConnectException is rethrown at once; other IOExceptions, timeouts included, retry for
     * attempts 0, 1 and 2, and attempt 3 throws, so at most four sends.
     */
    private boolean shouldRetry(int attempt) throws IOException {
        try {
            connection.getResponseCode();
            return false;
        } catch (ConnectException ex) {
            throw ex;
        } catch (IOException ex) {
            if (attempt == 3) {
                throw ex;
            }
            return true;
        }
    }

    /**
     * With connection null nothing is stored. The follow flag is set on the current connection
     * only; connections from reopenTo get false from openConnection.
     */
    @Keep
    public void setRedirectsNum(int redirectsNum) {
        if (connection != null) {
            connection.setInstanceFollowRedirects(redirectsNum != 0);
            this.redirectsLeft = redirectsNum;
        }
    }

    /**
     * Stored rather than applied, so the headers survive reconnects; this works even if the
     * constructor failed.
     */
    @Keep
    public void addRequestHeader(String name, String value) {
        requestHeaders.add(name);
        requestHeaders.add(value);
    }

    /**
     * Only stores the values; sendRequest uses them for headers and 401 handling, and authScheme 0
     * lets the server's headers decide.
     */
    @Keep
    public void setAuth(int authMethods, int authScheme, String userName, String password) {
        this.authMethods = authMethods;
        this.authScheme = authScheme;
        this.user = userName;
        this.password = password;
    }

    /**
     * A null body or missing connection leaves the request without body; the array is wrapped so
     * reopenTo can rewind it for resends.
     */
    @Keep
    public void setBody(byte[] body) {
        if (connection != null && body != null) {
            requestBody = new ByteArrayInputStream(body);
            connection.setDoOutput(true);
            setContentLength(body.length);
        }
    }

    /**
     * pipeRequestBody reads this stream, and reopenTo needs it to rewind with reset() for
     * redirects and authentication legs; size sets the streaming length.
     */
    @Keep
    public void setBodyFromFile(NativeFileInputStream body, long size) {
        if (connection != null) {
            requestBody = body;
            connection.setDoOutput(true);
            setContentLength(size);
        }
    }

    /**
     * Applied to each new connection in applyRequestSettings, so it may be called any time before
     * sendRequest.
     */
    @Keep
    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    private void reportStatus(int status) {
        NativeResultStatus(nativeHandle, status);
    }

    private void reportHeader(String header) {
        NativeAddResponseHeader(nativeHandle, header);
    }

    /**
     * Runs the whole exchange and reports either status, headers and body, or one error, to native
     * code; the connection is disconnected at the end in every case. Equal certificate arguments
     * reuse one sslCache entry.
     */
    @Keep
    public void sendRequest(byte[] clientCertificate, String clientPass,
                            boolean allowMisconfiguredCertificate, boolean checkServerCertificate,
                            byte[][] clientEncryptedCertificates, byte[][] certificates) {
        if (connection != null) {
            SslEntry ssl = null;
            int status = -1;
            try {
                // Outer passes correspond to URLs reached by redirects; inner passes repeat one
                // URL for retries and authentication legs, so attempt counts per URL.
                requestLoop:
                while (true) {
                    Object []state = new Object[1]; //used across authentication retries
                    int attempt = 0;

                    while (true) {
                        // Settings, auth header and SSL must be reapplied here because every
                        // reopen replaced the connection.
                        applyRequestSettings();
                        addAuthHeader(state);

                        ssl = applySsl(clientCertificate, clientPass,
                                       allowMisconfiguredCertificate, checkServerCertificate,
                                       clientEncryptedCertificates, certificates);
                        // Stored before piping the body or reading the status, which is when the
                        // handshake can happen, so certificate selection sees this request's
                        // handle.
                        if (ssl != null) {
                            ssl.nativeHandle.set(nativeHandle);
                        }
                        pipeRequestBody();
                        // Order matters: send failures first, then 401, then redirects; a response
                        // that is none of these ends both loops.
                        if (shouldRetry(attempt)) {
                            ++attempt;
                            reopen(false);
                        }
                        else if (handleUnauthorized(state)) {
                            continue;
                        }
                        else if (handleRedirect()) {
                            // Start over with a fresh authentication state
                            break;
                        }
                        else {
                            break requestLoop;
                        }
                    }
                }

                // Reached only with a response in hand; status is reported before headers and
                // body.
                status = connection.getResponseCode();
                reportStatus(status);
                copyResponseHeaders();
                pumpResponseBody(status);
            } catch (Exception e) {
                reportError(e);

            } finally {
                // A later handshake on this thread then sees 0 instead of this finished request's
                // handle.
                if (ssl != null) {
                    ssl.nativeHandle.set(0L);
                }
                disconnect();
            }
        }
    }

    /**
     * Does nothing when already disconnected; nulling connection makes later setters and
     * sendRequest do nothing.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Removes all WebView cookies. From Lollipop MR1 on, removeAllCookies and flush are called by
     * reflection with a no-op callback; earlier releases use CookieSyncManager with App.sActivity.
     * If CookieManager.getInstance throws, nothing is cleared.
     */
    @SuppressWarnings("deprecation")
    @Keep
    public static void clearCookies() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            final CookieManager instance;
            try {
                instance = CookieManager.getInstance();
            } catch (Throwable ex) {
                return;
            }
            try {
                Method removeAll = CookieManager.class.
                        getMethod("removeAllCookies", ValueCallback.class);
                removeAll.invoke(instance, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) { }
                });
                Method flush = CookieManager.class.
                        getMethod("flush");
                flush.invoke(instance);
            } catch (Exception ex) { /* ignore */ }
        } else {
            // The removal runs between startSync and stopSync, and the final sync writes the
            // change out.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(App.sActivity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager;
            try {
                cookieManager = CookieManager.getInstance();
            } catch (Throwable ex) {
                return;
            }
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Only creates and configures the connection object; no network traffic happens until a stream
     * or the status is requested. A previous connection is not closed here; reopenTo disconnects
     * it first.
     */
    public void openConnection(String url) throws IOException {
        URL urlObj = new URL(url);
        connection = (HttpURLConnection) urlObj.openConnection();
        // setDefaultUseCaches also changes the default for URLConnection instances created later.
        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false); // we are going to follow redirects ourselves
        connection.setDoInput(true);
    }
}
