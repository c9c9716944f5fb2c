package com.e1c.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider{

	Provider provider;
	private String[] hashAlgorithmsCache;
	private String[] signAlgorithmsCache;
	private String[] encryptAlgorithmsCache;
	/**
	 * Instantiates a new crypto provider.
	 *
	 * @param providerName
	 *            the provider name
	 */
	@Keep
	public static CryptoProvider create(String providerName) //native func
	{
		CryptoProvider result = null;
		
		result = new CryptoProvider();
		if (providerName != null && providerName.length() > 0)
		{
			if (!result.initProvider(providerName))
				result = null;
		}
		return result;
	}

	/**
	 * Inits the provider.
	 * The provider is either looked up by name or the default one is used.
	 * A provider may support different algorithms for hash, sign and encryption
	 * or not support them at all.
	 * @param providerName
	 *            the provider name
	 * 
	 * @return true, if successful
	 */
	private boolean initProvider(String providerName)
	{
		boolean result;
		
		provider = Security.getProvider(providerName);
			
		result = provider != null;
		
		return result;
	}
	
	private static boolean matchesAlgorithm(String[] parts, String mainName, String mode)
	{
		return (mainName.compareToIgnoreCase(parts[0]) == 0)
				&& (parts.length == 1
					|| (mode.compareToIgnoreCase(parts[1]) == 0
						&& (parts.length == 2 || "NoPadding".compareToIgnoreCase(parts[2]) == 0)));
	}
	
	private Cipher getCipher(String type) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return provider != null ? Cipher.getInstance(type, provider) : Cipher.getInstance(type);
	}

	@Keep
	boolean setHashAlgorithm(String algo) {
		
		boolean result = false;
		
		if (algo != null && algo.length() > 0)
		{
			MessageDigest digest = null;
			try
			{
				digest = provider != null ? MessageDigest.getInstance(algo, provider) :
											MessageDigest.getInstance(algo);
			}
			catch (NoSuchAlgorithmException e)
			{
				digest = null;
			}
			result = digest != null;
		}
		return result;
	}
	
	@Keep
	public String getName()
	{
		return provider != null ? provider.getName() : "Default";
	}

	/**
	 * Gets the hash algorithms.
	 *
	 * @return the hash algorithms 
	 */
	@Keep
	public String[] getHashAlgorithms()
	{
		if (hashAlgorithmsCache == null)
		{
			if (provider != null)
			{
				List<String> algos = new ArrayList<String>();
				
				Set<Provider.Service> services = provider.getServices();
				Iterator<Provider.Service> iter = services.iterator();
				while (iter.hasNext())
				{
					Provider.Service service = iter.next();
					if (service.getType().compareToIgnoreCase("MessageDigest") == 0)
					{
						String algoName = service.getAlgorithm();
						if (algoName.startsWith("SHA"))
							algos.add(algoName);
					}
				}
        		hashAlgorithmsCache = new String[algos.size()];
        		algos.toArray(hashAlgorithmsCache);
			}
			else
			{
		        Set<String> algorithms = Security.getAlgorithms("MessageDigest");
		        List<String> algos = new ArrayList<String>();
		        
		        for (String algo : algorithms)
		        {
		        	if (algo.startsWith("SHA"))
		        		algos.add(algo);
		        }
        		hashAlgorithmsCache = new String[algos.size()];
        		algos.toArray(hashAlgorithmsCache);
			}
		}
		return hashAlgorithmsCache;
	}

    /**
     * Gets the sign algorithms.
     *
     * @return the sign algorithms
     */
    @Keep
	public String[] getSignAlgorithms()
	{
		if (signAlgorithmsCache == null)
		{
			boolean hasRSA = false;
			
			if (provider != null)
			{
				Set<Provider.Service> services = provider.getServices();
				for (Provider.Service service : services)
				{
					if (service.getType().compareToIgnoreCase("Signature") == 0)
					{
						String algoName = service.getAlgorithm().toUpperCase();
	        			if (algoName.contains("WITHRSA"))
						{
							hasRSA = true;
							break;
						}
					}
				}
			}
			else
			{
				Set<String> algorithms = Security.getAlgorithms("Signature");
				
				for (String algoName : algorithms)
				{
					algoName = algoName.toUpperCase();
        			if (algoName.contains("WITHRSA"))
					{
						hasRSA = true;
						break;
					}
				}
			}
			signAlgorithmsCache = hasRSA ? new String[] { "RSA" } : new String[] { };
		}
		
		return signAlgorithmsCache;
	}
    
    @Keep
    public boolean setSignAlgorithm(String algo)
    {
    	boolean result = false;
    	
    	if (algo != null && algo.length() > 0)
    	{
			String[] algos = getSignAlgorithms();
			for (String algorithm: algos)
			{
			    if(algo.compareToIgnoreCase(algorithm) == 0)
			    	return true;
			}
    	}
    	return result;
    }
    
    /**
     * Gets the encrypt algorithms.
     *
     * @return the encrypt algorithms
     */
    @Keep
	public String[] getEncryptAlgorithms()
	{
		if (encryptAlgorithmsCache == null)
		{
			Set<String> algos = new HashSet<String>();
			Set<String> allAlgos;
			
			if (provider != null)
			{
				allAlgos = new HashSet<String>();
				Set<Provider.Service> services = provider.getServices();
				for (Provider.Service service : services)
				{
					if (service.getType().compareToIgnoreCase("Cipher") == 0)
					{
						allAlgos.add(service.getAlgorithm());
					}
				}
			}
			else
			{
				allAlgos = Security.getAlgorithms("Cipher");
			}
			
			for (String algoFull : allAlgos)
			{
				String[] algoParts = algoFull.split("/");
			    if (matchesAlgorithm(algoParts, "DES", "CBC"))
			    	algos.add("DES/CBC");
			    if (matchesAlgorithm(algoParts, "DES", "ECB"))
			    	algos.add("DES/ECB");
			    if (matchesAlgorithm(algoParts, "DESEDE", "CBC"))
			    	algos.add("3DES/CBC");
			    if (matchesAlgorithm(algoParts, "DESEDE", "ECB"))
			    	algos.add("3DES/ECB");
			    if (matchesAlgorithm(algoParts, "AES", "CBC"))
			    {
			    	algos.add("AES128/CBC");	    	
			    	algos.add("AES192/CBC");	    	
			    	algos.add("AES256/CBC");	    	
			    }
			    if (matchesAlgorithm(algoParts, "AES", "ECB"))
			    {
			    	algos.add("AES128/ECB");	    	
			    	algos.add("AES192/ECB");	    	
			    	algos.add("AES256/ECB");	    	
			    }
			    if (matchesAlgorithm(algoParts, "ARC4", ""))
			    	algos.add("RC4");
			    if (matchesAlgorithm(algoParts, "BLOWFISH", "CBC"))
			    	algos.add("Blowfish/CBC");
			    if (matchesAlgorithm(algoParts, "BLOWFISH", "ECB"))
			    	algos.add("Blowfish/ECB");
        	}
    		encryptAlgorithmsCache = new String[algos.size()];
    		algos.toArray(encryptAlgorithmsCache);
		}
		return encryptAlgorithmsCache;
	}
    
    @Keep
    public boolean setEncryptAlgorithm(String algo)
    {
    	boolean result = false;
    	
    	if (algo != null && algo.length() > 0)
    	{
    		String[] algos = getEncryptAlgorithms();
    		for (String algorithm: algos)
    		{
    			if(algo.compareToIgnoreCase(algorithm) == 0)
    				return true;
    		}
    	}
    	return result;
    }

	/**
	 * Encrypt with certificate.
	 * @param data
	 *            the data
	 * @param encodedCertificate
	 *            the encoded certificate whose public key is used
	 * @return the encrypted data, or null on error
	 */
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] edwc(byte[] data, byte[] encodedCertificate)
	{
		byte[] cipherData = null;
		
		try
		{
			X509Certificate x509Certificate = CryptoStore.decodeCertificate(encodedCertificate, provider);

			PublicKey publicKey = x509Certificate.getPublicKey();
			String algo = publicKey.getAlgorithm();
			Cipher cipher = null;
			if (algo.compareToIgnoreCase("RSA") != 0)
			{
				// Get the cipher using algo
				cipher = getCipher(algo);
			}
			else
			{
				// RSA: try RSA/ECB/PKCS1Padding first, then RSA/NONE/PKCS1Padding
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding"); 
				}
				catch (Exception e)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			cipherData = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			cipherData = null;
		}
		return cipherData;
	}
	
    /**
     * Decrypt with private key.
     *
     * @param data the data
     * @param oprivateKey the private key object
     * @return the decrypted data, or null on error
     */
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] ddwk(byte[] data, Object oprivateKey) //native func
	{
		byte[] cipherData = null;
		
		try
		{
			PrivateKey privateKey = (PrivateKey) oprivateKey;
			String algo = privateKey.getAlgorithm();

			Cipher cipher = null;
			
			if (algo.compareToIgnoreCase("RSA") != 0)
			{
				cipher = getCipher(algo);
			}
			else
			{
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				}
				catch (Exception e)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			try
			{
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
		        cipherData = cipher.doFinal(data);
			}
			catch (BadPaddingException e)
			{
				// retry without padding
				if (algo.compareToIgnoreCase("RSA") != 0)
				{
					cipher = getCipher(algo);
				}
				else
				{
					try
					{
						cipher = getCipher("RSA/ECB/NoPadding");
					}
					catch (Exception inner)
					{
						cipher = getCipher("RSA/NONE/NoPadding");
					}
				}
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				cipherData = cipher.doFinal(data);
			}

		} catch (Exception e) {
			e.printStackTrace();
			cipherData = null;
		}
		return cipherData;
	}
    
    /**
     *  Invocation of update() of cipher.
     * @param ocipher the cipher object
     * @param data the data
     * @return the processed data, or null on error
     */
    @Keep
	public byte[] ende(Object ocipher, byte[] data) //native func
	{
		byte[] result = null;
		try {
			Cipher cipher = (Cipher)ocipher;
			result = cipher.update(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * Creates the cipher.
     *
     * @param algorithm the cipher transformation; its first part is the key algorithm
     * @param key the key
     * @param iv the iv
     * @param enc true to encrypt, false to decrypt
     * @param ecb use ECB without padding and ignore the iv
     * @return the cipher, or null if it could not be created
     */
    @Keep
	public Object gci(String algorithm, byte[] key, byte[] iv, boolean enc, boolean ecb)
	{
		SecretKeySpec keySpec = null;
		Cipher cipher = null;
		
		try
		{
			String[] algoParts = algorithm.split("/");
			String algoName = algoParts[0];

			keySpec = new SecretKeySpec(key, algoName);
			
			if (ecb)
				algorithm = algoName + "/ECB/NoPadding";
			cipher = provider != null ? Cipher.getInstance(algorithm, provider) :Cipher.getInstance(algorithm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		try
		{
			if (iv != null && !ecb)
			{
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, ivSpec);
			}
			else
				cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cipher;
	}

    /**
     * Verify certificate chain.
     *
     * @param encodedCertificate the encoded certificate
     * @param checkChain the check chain
     * @param checkUsage the check usage
     * @param checkDate the check date
     * @return the verification result, 1 if the certificate could not be decoded
     */
    @Keep
	public int vc(byte[] encodedCertificate, boolean checkChain, boolean checkUsage, boolean checkDate, String dhost) {
		
		int result = CertificateChainVerifier.INVALID;
		try 
		{
			X509Certificate cert = CryptoStore.decodeCertificate(encodedCertificate, provider);
			
			CertificateChainVerifier verifier = new CertificateChainVerifier(dhost);
			X509Certificate[] certs = {cert};
			result = verifier.verify(certs, checkChain, checkUsage, checkDate);
			
		} catch (CertificateException e) {
			result = CertificateChainVerifier.INVALID;
		}
		return result;
	}
}
