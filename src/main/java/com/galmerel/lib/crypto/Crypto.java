/*
 * Provides hex-encoded message digests and password-based encryption of strings. encrypt draws a
 * random 16-byte salt and stretches the password with deriveKey (PBKDF2, 10000 iterations).
 * aesEncrypt then runs AES/CBC/PKCS5Padding and puts the IV the cipher picks in front of the
 * ciphertext. decrypt reverses that layout: it takes the salt off the front for deriveKey and lets
 * aesDecrypt read the IV from the next 16 bytes. The digest helpers hash a stream, string or array
 * and turn the result into lowercase hex through toHex, logging failures and returning null.
 */
package com.galmerel.lib.crypto;

import com.galmerel.lib.Logger;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// =============================================================
// Description:
//
//   Useful crypto functions.
//
// =============================================================


public class Crypto
{
	public static final String SHA1_ALGORITHM = "SHA-1";
	private static final String AES_ALGORITHM = "AES";
	private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int KDF_ITERATIONS = 10000;
	private static final int BLOCK_LENGTH = 16; // bytes of the key salt and of the IV
	/**
	 * Shared by every call to encrypt, which draws a fresh key salt from it each time.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	public static final String SHA256_ALGORITHM = "SHA-256";
	
	public static String digestStream(InputStream is)
	{
		return digestStream(is, SHA256_ALGORITHM);
	}
	
	public static String digestStream(InputStream is, String algorithm)
	{
		String result = null;
		
		try
		{
			// Reading in 1 KB chunks keeps memory use independent of the stream's size.
			byte buffer[] = new byte[1024];
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			
			int numRead = 0;
			while (true)
			{
				// read may return 0 without being at the end, so only a positive count feeds the
				// digest and only -1 ends the loop.
				numRead = is.read(buffer);
				if (numRead > 0)
					messageDigest.update(buffer, 0, numRead);
				if (numRead == -1)
					break;
			}
			
			// The caller's stream is closed here once it has been read to the end, so it cannot be
			// reused afterwards.
			is.close();
			
			// Each digest byte becomes two hex characters, so a 32-byte SHA-256 digest gives 64
			// characters.
			byte[] bytes = messageDigest.digest();
			result = toHex(bytes);
		}
		catch (Exception ex)
		{
			// Any failure, including an unknown algorithm name or a read error, is logged and the
			// method returns null.
			Logger.logException(ex);
		}
		
		return result;
	}
	
	public static String digestString(String text)
	{
		// getBytes uses the platform default charset, whereas digestText always encodes as UTF-8.
		return digest(text.getBytes());
	}
	
	/**
	 * Returns null if either argument is null or if any step throws.
	 */
	public static String encrypt(String password, String text)
	{
		String result = null;
		
		if (password != null && text != null)
		{
			try
			{
				byte[] textBytes = text.getBytes();
				byte[] keySalt = new byte[BLOCK_LENGTH];
				// Because the salt is new on every call, encrypting the same text twice gives
				// different output.
				RANDOM.nextBytes(keySalt);
				byte[] derivedKeyBytes = deriveKey(password.toCharArray(), keySalt);
				// For a 5-byte text the padding fills one 16-byte block, so the result is 16 salt
				// + 16 IV + 16 ciphertext = 48 bytes, or 96 hex characters.
				byte[] encryptedBytes = aesEncrypt(derivedKeyBytes, textBytes);
				// The key salt, then the IV and the ciphertext, all in hex.
				result = toHex(keySalt) + toHex(encryptedBytes);
			}
			catch (Exception e)
			{
				// suppress errors, just return null
			}
		}
		
		return result;
	}
	
	public static String digest(byte[] bytes)
	{
		return digest(bytes, SHA256_ALGORITHM);
	}
	
	public static String digest(byte[] bytes, String algorithm)
	{
		String result = null;
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(SHA1_ALGORITHM);
			messageDigest.update(bytes);
			byte[] sha1hash = messageDigest.digest();
			
			result = toHex(sha1hash);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
		
		return result;
	}
	
	/**
	 * Expects a 16, 24 or 32-byte key, and deriveKey supplies 16. No IV is passed to init, so for
	 * encryption the cipher generates a random IV, which getIV then returns.
	 */
	private static byte[] aesEncrypt(byte[] keyBytes, byte[] text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] ciphertext = cipher.doFinal(text);
		// copyOf sizes the result for the IV plus the ciphertext and fills its first 16 bytes with
		// the IV, and arraycopy then writes the ciphertext after it.
		byte[] encrypted = Arrays.copyOf(cipher.getIV(), BLOCK_LENGTH + ciphertext.length);
		System.arraycopy(ciphertext, 0, encrypted, BLOCK_LENGTH, ciphertext.length);
    	return encrypted;        
	}
	
	/**
	 * Decodes the bytes with the platform default charset.
	 */
	public static String hexToString(String hex)
	{
		return new String(fromHex(hex));
	}
	
	/**
	 * Expects the layout encrypt produces: hex of the salt, then the IV, then the ciphertext. A
	 * wrong password usually fails the padding check, and malformed hex fails to parse, and both
	 * return null.
	 */
	public static String decrypt(String password, String encryptedHex)
	{
		String result = null;
		
		if (password != null && encryptedHex != null)
		{
			try
			{
				byte[] encryptedBytes = fromHex(encryptedHex);
				// The first 16 bytes are the salt. The rest, with the IV still at its front, goes
				// to aesDecrypt.
				byte[] derivedKeyBytes = deriveKey(password.toCharArray(), Arrays.copyOf(encryptedBytes, BLOCK_LENGTH));
				byte[] decryptedBytes = aesDecrypt(derivedKeyBytes, Arrays.copyOfRange(encryptedBytes, BLOCK_LENGTH, encryptedBytes.length));
				// Uses the platform default charset, the same one encrypt's getBytes used.
				result = new String(decryptedBytes);
			}
			catch (Exception e)
			{
				// suppress errors, just return null
			}
		}
		
		return result;
	}
	
	// Derives a 128-bit AES key from the password with PBKDF2 over the given salt.
	private static byte[] deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
		SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password, salt, KDF_ITERATIONS, 128));
		return key.getEncoded();
	}
	
	private static byte[] aesDecrypt(byte[] keyBytes, byte[] text) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// Takes the IV from the first 16 bytes and decrypts only the bytes after it. Input shorter
		// than 16 bytes throws, and decrypt turns that into null.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(text, 0, BLOCK_LENGTH));
		return cipher.doFinal(text, BLOCK_LENGTH, text.length - BLOCK_LENGTH);
	}
	
	/**
	 * A null text throws inside the try, and that failure is logged and returns null like any
	 * other.
	 */
	public static String digestText(String text, String algorithm)
	{
		String result = null;
		
		try
		{
			byte[] buffer = text.getBytes("UTF-8");
			result = digest(buffer, algorithm);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
		
		return result;
	}
	
	private static final String HEX_DIGITS = "0123456789abcdef";
	private static final int NIBBLE_MASK = 0x0F;
	private static final int NIBBLE_SHIFT = 4;
	private static final int BYTE_MASK = 0xFF;
	
	private static String toHex(byte[] bytes)
	{
		StringBuilder buff = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xFF turns a signed byte such as -1 into 255, whose nibbles 15 and 15
			// give "ff".
			int unsignedByte = (int) bytes[i] & BYTE_MASK;
			
			buff.append(HEX_DIGITS.charAt(unsignedByte >>> NIBBLE_SHIFT));
			buff.append(HEX_DIGITS.charAt(unsignedByte & NIBBLE_MASK));
		}
		
		return buff.toString();
	}
	
	/**
	 * An odd-length string drops its last character, and a pair that is not hex throws
	 * NumberFormatException. byteValue keeps only the low 8 bits, so "ff" (255) becomes -1.
	 */
	public static byte[] fromHex(String hex)
	{
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];

		for (int i = 0; i < len; i++)
		{
			String str = hex.substring(i * 2, (i * 2) + 2);
			bytes[i] = Integer.valueOf(str, 16).byteValue();
		}

		return bytes;
	}
	
	public static String digestSha256(String text)
	{
		String result = digestText(text, SHA256_ALGORITHM);
		return result;
	}
	
	/**
	 * Prevents instantiation, since every member is static.
	 */
	private Crypto()
	{
		
	}
	
	
}
