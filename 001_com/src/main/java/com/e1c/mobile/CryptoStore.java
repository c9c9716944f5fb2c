/*
 * Decodes the certificates the engine hands over (DER or PEM) and keeps each decoded one until
 * clear, so the same bytes are parsed once.
 */
package com.e1c.mobile;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

class CryptoStore {
	private static final HashMap<String, X509Certificate> certificates = new HashMap<>();

	/** The certificate in the bytes, read with the provider's X.509 factory, or the default one for null. */
	static X509Certificate decodeCertificate(byte[] encoded, Provider provider) throws CertificateException {
		String key = (provider == null ? "" : provider.getName()) + ":" + Base64.encodeToString(encoded, Base64.NO_WRAP);
		synchronized (certificates) {
			X509Certificate certificate = certificates.get(key);
			if (certificate == null) {
				CertificateFactory factory = provider == null
						? CertificateFactory.getInstance("X.509")
						: CertificateFactory.getInstance("X.509", provider);
				certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
				certificates.put(key, certificate);
			}
			return certificate;
		}
	}

	static void clear() {
		synchronized (certificates) {
			certificates.clear();
		}
	}
}
