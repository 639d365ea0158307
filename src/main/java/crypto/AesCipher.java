/*
 * AES-128 in ECB mode without padding, as the readers' authentication and session frames use it;
 * encrypt pads its input with zeros to whole 16-byte blocks.
 */
package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
	private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] padded = new byte[(data.length + 15) / 16 * 16];
		System.arraycopy(data, 0, padded, 0, data.length);
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
	}

	public static int encrypt(byte[] key, byte[] in, int offset, int length, byte[] out, int outOffset)
			throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(in, offset, length, out, outOffset);
	}

	public static int decrypt(byte[] key, byte[] in, int offset, int length, byte[] out, int outOffset)
			throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(in, offset, length, out, outOffset);
	}
}
