/*
 * Decrypts an AES-CBC file with PKCS5 padding into memory, taking the key and IV as hex strings.
 * hexToBytes turns each two-character pair into one byte, and decryptFile then streams the file
 * through a CipherInputStream into a byte array.
 */
package jp.gartador.copro.common.method;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesFileDecryptor {

	/**
	 * @param s Hexadecimal string.
	 * @return Byte array representation of <code>s</code>.
	 */
	public static byte[] hexToBytes(final String s) {
		final int len = s.length();
		final byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// The high digit is shifted 4 bits and the low digit added, e.g. "3f" gives 3*16+15 =
			// 63; an odd-length string throws on its last character.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Decrypt a file to a byte array.
	 * @param keyHexStr Key string in hex.
	 * @param ivHexStr IV string in hex.
	 * @param decFilePath File path.
	 * @return Decrypted file as byte array.
	 */
	public static byte[] decryptFile(final String keyHexStr,
			final String ivHexStr, final String decFilePath)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchPaddingException {

		final byte[] key = hexToBytes(keyHexStr);
		final byte[] iv = hexToBytes(ivHexStr);

		final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		// The key length selects AES-128, 192 or 256 (16, 24 or 32 bytes); any other length fails
		// in init.
		final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		try {
			// An IV that is not 16 bytes fails here and is rethrown as InvalidKeyException, so the
			// method keeps its declared exception list.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}

		final FileInputStream fis = new FileInputStream(decFilePath);

		final CipherInputStream cipherInputStream = 
				new CipherInputStream(fis, cipher);
		final ByteArrayOutputStream decByteArrayOutputStream =
				new ByteArrayOutputStream();

		// Reads in 4096-byte chunks, though the whole plaintext still ends up in memory.
		final byte[] inBuffer = new byte[4096];
		int len = 0;
		try {
			while ((len = cipherInputStream.read(inBuffer, 0, inBuffer.length)) != -1) {
				decByteArrayOutputStream.write(inBuffer, 0, len);
			}
		} finally {
			// Closing the cipher stream also closes the underlying file stream.
			cipherInputStream.close();
		}
		decByteArrayOutputStream.flush();
		decByteArrayOutputStream.flush();
		
		return decByteArrayOutputStream.toByteArray();	
	}

}
