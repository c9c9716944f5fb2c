/*
 * Decides whether an HTTPS server is trusted. Without the server check every server is. With it,
 * the server's chain must lead to a system CA or to one of the certificates the request brings:
 * the engine's certificates, its client certificates and those of the client's container.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class LenientTrustManager implements X509TrustManager {
	private final boolean checkServer;
	private final X509TrustManager system;
	/** Trusts the request's own certificates; null when it brings none. */
	private final X509TrustManager own;

	LenientTrustManager(byte[][] certificates, byte[][] clientEncryptedCertificates, boolean checkServerCertificate,
			X509Certificate[] keyInfo) throws Exception {
		checkServer = checkServerCertificate;
		system = trustManager(null);
		List<X509Certificate> anchors = new ArrayList<>();
		for (byte[][] set : new byte[][][] {certificates, clientEncryptedCertificates})
			if (set != null)
				for (byte[] encoded : set)
					if (encoded != null)
						anchors.add(CryptoStore.decodeCertificate(encoded, null));
		if (keyInfo != null)
			for (X509Certificate certificate : keyInfo)
				anchors.add(certificate);
		if (anchors.isEmpty()) {
			own = null;
		} else {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			for (int i = 0; i < anchors.size(); i++)
				store.setCertificateEntry("anchor" + i, anchors.get(i));
			own = trustManager(store);
		}
	}

	private static X509TrustManager trustManager(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers())
			if (manager instanceof X509TrustManager)
				return (X509TrustManager) manager;
		throw new IllegalStateException("no X509TrustManager");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!checkServer)
			return;
		try {
			system.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (own == null)
				throw e;
			own.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("a client does not check clients");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return system.getAcceptedIssuers();
	}
}
