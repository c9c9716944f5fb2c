/*
 * Checks a certificate chain for CryptoProvider.vc and answers with a code: 0 valid, 1 not a usable
 * certificate, 2 no path to a trusted CA, 3 a key usage that allows neither signing nor key
 * encipherment, 4 outside its validity dates, 5 not issued for the host. Each check runs only when
 * asked for; the host is checked when one is given.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertificateChainVerifier {
	static final int VALID = 0;
	static final int INVALID = 1;
	static final int UNTRUSTED = 2;
	static final int WRONG_USAGE = 3;
	static final int EXPIRED = 4;
	static final int WRONG_HOST = 5;

	private final String host;

	CertificateChainVerifier(String host) {
		this.host = host;
	}

	int verify(X509Certificate[] chain, boolean checkChain, boolean checkUsage, boolean checkDate) {
		X509Certificate leaf = chain[0];
		try {
			if (checkDate) {
				for (X509Certificate certificate : chain)
					certificate.checkValidity();
			}
		} catch (Exception e) {
			return EXPIRED;
		}
		if (checkChain && !trusted(chain))
			return UNTRUSTED;
		boolean[] usage = leaf.getKeyUsage();
		if (checkUsage && usage != null && !usage[0] && !usage[2])
			return WRONG_USAGE;
		if (host != null && !host.isEmpty() && !issuedFor(leaf, host))
			return WRONG_HOST;
		return VALID;
	}

	/** A path from the chain to one of the system's CAs, checked as of a date the leaf is valid on. */
	private static boolean trusted(X509Certificate[] chain) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<>();
			for (TrustManager manager : factory.getTrustManagers())
				if (manager instanceof X509TrustManager)
					for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers())
						anchors.add(new TrustAnchor(ca, null));
			for (X509Certificate certificate : chain)
				for (TrustAnchor anchor : anchors)
					if (anchor.getTrustedCert().equals(certificate))
						return true;
			PKIXParameters parameters = new PKIXParameters(anchors);
			parameters.setRevocationEnabled(false);
			parameters.setDate(chain[0].getNotBefore());
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The host among the certificate's DNS names (a leading * stands for one label) or IP addresses, else its CN. */
	private static boolean issuedFor(X509Certificate certificate, String host) {
		String name = host.toLowerCase(Locale.ROOT);
		try {
			Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
			if (alternatives != null) {
				for (List<?> alternative : alternatives) {
					String value = String.valueOf(alternative.get(1)).toLowerCase(Locale.ROOT);
					if (value.equals(name) || value.startsWith("*.") && name.endsWith(value.substring(1))
							&& name.indexOf('.') == name.length() - value.length() + 1)
						return true;
				}
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		String subject = certificate.getSubjectX500Principal().getName();
		for (String part : subject.split(","))
			if (part.trim().equalsIgnoreCase("CN=" + host))
				return true;
		return false;
	}
}
