/*
 * Generates PKCS#12 key stores with the JDK's keytool, caches each by name for the rest of the
 * run, and turns them into KeyStore objects, raw bytes, DER certificates or server SSLContexts.
 * store must come first, since load, bytes, certificate and serverContext all read the file it
 * returns using the shared PASSWORD.
 */
package com.e1c.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Keys and certificates for the local TLS servers, made once per run by the JDK's keytool. */
final class TestKeys {
	static final String PASSWORD = "secret";
	private static final File DIR = new File("target/test-keys");
	/**
	 * Maps a store name to its generated file. A name is added only after every keytool run for it
	 * succeeds, so a failed name is tried again on the next call.
	 */
	private static final Map<String, File> made = new HashMap<>();

	private TestKeys() {
	}

	/** A PKCS#12 store with one self-signed RSA key per alias, each for 127.0.0.1. */
	static synchronized File store(String name, String... aliases) throws Exception {
		// Runs under the class lock, so two tests asking for one name never start keytool twice. A
		// cached name returns its file at once and ignores the aliases passed now.
		File file = made.get(name);
		if (file == null) {
			DIR.mkdirs();
			file = new File(DIR, name + ".p12");
			// keytool -genkeypair adds to an existing keystore, so a file left by an earlier run
			// is deleted first. With no aliases nothing is written, and the returned file does not
			// exist.
			file.delete();
			for (String alias : aliases) {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + alias,
						"-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
						"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
				if (keytool.waitFor() != 0)
					throw new IllegalStateException("keytool failed");
			}
			made.put(name, file);
		}
		return file;
	}

	static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	static byte[] certificate(File file, String alias) throws Exception {
		// If the alias is not in the store, getCertificate returns null and this line throws
		// NullPointerException.
		return load(file).getCertificate(alias).getEncoded();
	}

	/** A TLS context serving the store's key and, when given, trusting the certificates of another. */
	static SSLContext serverContext(File keys, File trusted) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keys), PASSWORD.toCharArray());
		TrustManagerFactory tmf = null;
		if (trusted != null) {
			KeyStore anchors = KeyStore.getInstance("PKCS12");
			anchors.load(null, null);
			KeyStore source = load(trusted);
			// Copies each alias's certificate into a trusted-certificate entry, so every key
			// generated into the trusted store becomes a trust anchor.
			for (String alias : java.util.Collections.list(source.aliases())) {
				Certificate certificate = source.getCertificate(alias);
				anchors.setCertificateEntry(alias, certificate);
			}
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(anchors);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers make the JDK use its default trust, and a null SecureRandom takes
		// the default source.
		context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		return context;
	}
}
