/*
 * Checks CryptoProvider against keys and certificates that TestKeys writes to a store. It covers
 * RSA sealing with a certificate and opening with the matching private key, and an AES-CBC round
 * trip through a cipher from a named provider. It also checks the codes the certificate check
 * returns and the refusal of unknown providers, algorithms and data.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoProviderTest {
	@Test
	public void certificateEncryptsWhatItsKeyDecrypts() throws Exception {
		File keys = TestKeys.store("server", "server");
		KeyStore store = TestKeys.load(keys);
		// A null provider name gives the provider named Default, whose only sign algorithm is RSA;
		// the setter also takes the name in lowercase.
		CryptoProvider crypto = CryptoProvider.create(null);
		assertEquals("Default", crypto.getName());
		assertArrayEquals(new String[] {"RSA"}, crypto.getSignAlgorithms());
		assertTrue(crypto.setSignAlgorithm("rsa"));
		assertTrue(Arrays.asList(crypto.getHashAlgorithms()).contains("SHA-256"));
		assertTrue(crypto.setHashAlgorithm("SHA-256"));

		byte[] secret = "secret data".getBytes(StandardCharsets.UTF_8);
		// edwc seals with the certificate bytes and ddwk opens with the stored key, and the sealed
		// bytes must differ from the input.
		byte[] sealed = crypto.edwc(secret, TestKeys.certificate(keys, "server"));
		assertFalse(Arrays.equals(secret, sealed));
		assertArrayEquals(secret, crypto.ddwk(sealed, store.getKey("server", TestKeys.PASSWORD.toCharArray())));
	}

	@Test
	public void symmetricCipherRoundTrips() {
		CryptoProvider crypto = CryptoProvider.create("SunJCE");
		assertTrue(crypto.setEncryptAlgorithm("AES128/CBC"));
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		Arrays.fill(key, (byte) 7);
		// The message is exactly 16 bytes, one AES block, because NoPadding accepts only whole
		// blocks.
		byte[] block = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);

		// The fourth argument picks encrypting or decrypting, and both directions use the same key
		// and IV.
		Object encrypt = crypto.gci("AES/CBC/NoPadding", key, iv, true, false);
		byte[] sealed = crypto.ende(encrypt, block);
		Object decrypt = crypto.gci("AES/CBC/NoPadding", key, iv, false, false);
		assertArrayEquals(block, crypto.ende(decrypt, sealed));
		assertTrue(encrypt instanceof Cipher);
	}

	@Test
	public void certificateCheckAnswersItsCode() throws Exception {
		CryptoProvider crypto = CryptoProvider.create(null);
		byte[] local = TestKeys.certificate(TestKeys.store("server", "server"), "server");

		// The generated server certificate is checked under different flag sets and host names,
		// and each case asserts the code it returns; bytes that are not a certificate give 1.
		assertEquals(0, crypto.vc(local, false, true, true, "127.0.0.1"));
		assertEquals(2, crypto.vc(local, true, true, true, null));
		assertEquals(5, crypto.vc(local, false, false, false, "example.org"));
		assertEquals(1, crypto.vc("not a certificate".getBytes(StandardCharsets.US_ASCII), true, true, true, null));
	}

	@Test
	public void unknownProviderOrAlgorithmIsRefused() {
		assertNull(CryptoProvider.create("NoSuchProvider"));
		CryptoProvider crypto = CryptoProvider.create(null);
		assertFalse(crypto.setHashAlgorithm("NO-SUCH-HASH"));
		assertFalse(crypto.setEncryptAlgorithm("ROT13"));
		assertNull(crypto.gci("NOSUCH/CBC/NoPadding", new byte[16], null, true, false));
		assertNull(crypto.edwc(new byte[1], new byte[] {1, 2, 3}));
	}
}
