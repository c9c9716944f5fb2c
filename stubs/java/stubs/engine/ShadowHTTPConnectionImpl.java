/*
 * Part of the native engine's stand-in (see Engine): answers HTTPConnectionImpl's native methods by recording
 * each call. NativeCalcMD4 computes the MD4 digest for real (BouncyCastle's), and NativeWriteResult
 * takes every chunk.
 */
package stubs.engine;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each call. NativeWriteResult always answers true, NativeChooseClientCertificate always
 * answers 0, and NativeCalcMD4 writes BouncyCastle's MD4 of the whole data array into result.
 */
@Implements(className = "com.e1c.mobile.HTTPConnectionImpl", isInAndroidSdk = false)
public class ShadowHTTPConnectionImpl {
	private static final String CLS = "HTTPConnectionImpl";

	@Implementation
	protected static void NativeAddResponseHeader(long nativeHandle, String header) {
		Engine.record(CLS, "NativeAddResponseHeader", nativeHandle, header);
	}

	@Implementation
	protected static boolean NativeWriteResult(long nativeHandle, byte[] body, int size) {
		Engine.record(CLS, "NativeWriteResult", nativeHandle, Arrays.copyOf(body, size), size);
		return true;
	}

	@Implementation
	protected static void NativeResultStatus(long nativeHandle, int code) {
		Engine.record(CLS, "NativeResultStatus", nativeHandle, code);
	}

	@Implementation
	protected static void NativeError(long nativeHandle, String message, int code) {
		Engine.record(CLS, "NativeError", nativeHandle, message, code);
	}

	@Implementation
	protected static void NativeSetEffectiveAuth(long nativeHandle, int scheme) {
		Engine.record(CLS, "NativeSetEffectiveAuth", nativeHandle, scheme);
	}

	@Implementation
	protected static void NativeCalcMD4(byte[] data, byte[] result) {
		Engine.record(CLS, "NativeCalcMD4", data, result);
		MD4Digest md4 = new MD4Digest();
		md4.update(data, 0, data.length);
		md4.doFinal(result, 0);
	}

	@Implementation
	protected static int NativeChooseClientCertificate(long nativeHandle, byte[][] certificates) {
		Engine.record(CLS, "NativeChooseClientCertificate", nativeHandle, certificates);
		return 0;
	}
}
