/*
 * Presents the client certificate of an HTTPS request: the key entries of the PKCS#12 container
 * the engine hands over. An entry is offered only for the key types and issuers the server asks
 * for, unless a misconfigured certificate is allowed; when several are left, the engine chooses
 * (SslEntry.chooseClientCertificate). getKeyInfo gives every certificate of the container, which
 * LenientTrustManager also trusts.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/**
 * Loads the container once and keeps only its key-entry aliases, which every later lookup walks.
 * chooseClientAlias and getClientAliases filter those aliases through suits, and chains and keys
 * are read from the loaded store with the same password. Without a container the store stays null
 * and the alias list empty, so no alias is ever offered.
 */
class ClientKeyManager implements X509KeyManager {
	private final KeyStore store;
	private final char[] password;
	private final boolean allowMisconfigured;
	private final HTTPConnectionImpl.SslEntry ssl;
	private final List<String> aliases = new ArrayList<>();

	ClientKeyManager(byte[] clientCertificate, String clientPass, boolean allowMisconfiguredCertificate,
			HTTPConnectionImpl.SslEntry ssl) throws Exception {
		// A null password becomes an empty one; it both opens the container and unlocks each key.
		this.password = clientPass == null ? new char[0] : clientPass.toCharArray();
		this.allowMisconfigured = allowMisconfiguredCertificate;
		this.ssl = ssl;
		if (clientCertificate != null) {
			store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(clientCertificate), password);
			// Entries with only a certificate are skipped, since there is no private key to
			// present with them.
			for (String alias : Collections.list(store.aliases()))
				if (store.isKeyEntry(alias))
					aliases.add(alias);
		} else {
			store = null;
		}
	}

	/** Every certificate in the container, chains included. */
	X509Certificate[] getKeyInfo() {
		List<X509Certificate> certificates = new ArrayList<>();
		for (String alias : aliases) {
			X509Certificate[] chain = getCertificateChain(alias);
			if (chain != null)
				certificates.addAll(Arrays.asList(chain));
		}
		return certificates.toArray(new X509Certificate[0]);
	}

	private boolean suits(String alias, String[] keyTypes, Principal[] issuers) {
		if (allowMisconfigured)
			return true;
		X509Certificate[] chain = getCertificateChain(alias);
		if (chain == null)
			return false;
		// Compares the leaf's key algorithm: an "EC" key is dropped when the server asks only for
		// "RSA". A null list accepts any type.
		if (keyTypes != null && !Arrays.asList(keyTypes).contains(chain[0].getPublicKey().getAlgorithm()))
			return false;
		// A server that names no issuers accepts any certificate.
		if (issuers == null || issuers.length == 0)
			return true;
		// Any certificate in the chain may match, so a leaf from an intermediate still counts when
		// the server lists that intermediate's issuer.
		for (X509Certificate certificate : chain)
			for (Principal issuer : issuers)
				if (certificate.getIssuerX500Principal().equals(issuer))
					return true;
		return false;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		List<String> candidates = new ArrayList<>();
		for (String alias : aliases)
			if (suits(alias, keyTypes, issuers))
				candidates.add(alias);
		// With zero or one candidate the engine is not asked.
		if (candidates.size() <= 1)
			return candidates.isEmpty() ? null : candidates.get(0);
		// The engine gets each candidate's leaf in DER form, at the same index as in candidates,
		// and answers with an index.
		byte[][] encoded = new byte[candidates.size()][];
		try {
			for (int i = 0; i < encoded.length; i++)
				encoded[i] = getCertificateChain(candidates.get(i))[0].getEncoded();
		} catch (Exception e) {
			// If any leaf cannot be encoded, no certificate is presented.
			return null;
		}
		int chosen = ssl.chooseClientCertificate(encoded);
		// An index outside the array, such as -1, means no certificate.
		return chosen >= 0 && chosen < encoded.length ? candidates.get(chosen) : null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		List<String> found = new ArrayList<>();
		for (String alias : aliases)
			if (suits(alias, new String[] {keyType}, issuers))
				found.add(alias);
		return found.toArray(new String[0]);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = store.getCertificateChain(alias);
			// A chain holding a non-X.509 certificate fails this copy and is reported as no chain.
			return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			return (PrivateKey) store.getKey(alias, password);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
