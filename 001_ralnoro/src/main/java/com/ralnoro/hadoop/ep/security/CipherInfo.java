/*
 * Holds one string encrypted in memory with a freshly generated AES key and a random IV, both kept
 * only by this instance. The constructor encrypts, deCrypt reverses that with the same key and IV,
 * and destroy zeroes the stored bytes and drops the references. A failure in either step calls
 * destroy before rethrowing as IOException, so afterwards the instance decrypts to null.
 */
package com.ralnoro.hadoop.ep.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Guard;
import java.security.GuardedObject;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.PropertyPermission;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class CipherInfo {
	private final static Logger logger = Logger
			.getLogger(CipherInfo.class);
	private final static String ENCRYPTION_CIPHER_TRANSFORMATION_AES = "AES/CBC/PKCS5Padding";
	private final static String ENCRYPTION_ALGORITHM = "AES";
	private final static String GUARD_PARAMETER_JAVA_HOME = "java.home";
	private final static String GUARD_PARAMETER_READ = "read";
	private SecretKey secretKey;
	/**
	 * Ciphertext and IV are wrapped in GuardedObject with a PropertyPermission guard for reading
	 * java.home, and getObject checks that guard before it returns the bytes.
	 */
	private GuardedObject guardedEncryptedPayload;
	private GuardedObject guardedCipherInitVector;

	public CipherInfo(String payload) throws IOException {

		// A null or empty payload leaves every field null, so deCrypt returns null.
		if (payload != null && payload.length() > 0) {
			try {
				encryptPayload(payload);
			} catch (Exception e) {
				destroy();
				logger.error("Exception occurred", e);
				throw new IOException(e);
			}
		}
	}

	private SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		// Use a 256 bit key if allowed, otherwise fall back to 128 bits
		int maxKeyLength = Cipher.getMaxAllowedKeyLength(ENCRYPTION_ALGORITHM);
		if (maxKeyLength < 256) {
			maxKeyLength = 128;
		} else {
			maxKeyLength = 256;
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
		keyGenerator.init(maxKeyLength);
		return keyGenerator.generateKey();
	}

	/**
	 * The block size comes from the cipher, so for AES this is 16 random bytes.
	 */
	private byte[] createRandomCipherInitVector(int blockSize) {
		byte[] ivParm = new byte[blockSize];
		SecureRandom random = new SecureRandom();
		random.nextBytes(ivParm);

		return ivParm;
	}

	private void encryptPayload(String payload) throws Exception {
		secretKey = generateSecretKey();
		Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);
		int blockSize = cipher.getBlockSize();
		Guard guard = new PropertyPermission(GUARD_PARAMETER_JAVA_HOME,
				GUARD_PARAMETER_READ);
		guardedCipherInitVector = new GuardedObject(
				createRandomCipherInitVector(blockSize), guard);
		IvParameterSpec ivSpec = new IvParameterSpec(
				(byte[]) guardedCipherInitVector.getObject());
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		// The payload is encoded as UTF-8 here and deCrypt decodes it as UTF-8, so the round trip
		// returns the same string.
		guardedEncryptedPayload = new GuardedObject(cipher.doFinal(payload
				.getBytes(StandardCharsets.UTF_8)), guard);

	}

	public String deCrypt() throws IOException {
		// This field is also null after destroy, which clears it.
		if (guardedEncryptedPayload == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);
			IvParameterSpec ivSpec = new IvParameterSpec(
					(byte[]) guardedCipherInitVector.getObject());
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			return new String(cipher.doFinal((byte[]) guardedEncryptedPayload.getObject()), StandardCharsets.UTF_8);
			
		} catch (Exception e) {
			destroy();
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}

	}

	public void destroy() {
		try {
			if (guardedEncryptedPayload != null ) {
				// Zeroing happens in place on the arrays held by the guards, and the finally block
				// clears the references even if a guard check throws.
				Arrays.fill((byte[])guardedEncryptedPayload.getObject(), (byte)0);
			}
			if (guardedCipherInitVector != null ) {
				Arrays.fill((byte[])guardedCipherInitVector.getObject(), (byte)0);
			}
		}
		finally {
			secretKey = null;
			guardedCipherInitVector = null;
			guardedEncryptedPayload = null;			
		}
	}
}
