/*
 * Reads the test-key file into trimmed lines and does the two-key triple DES used with those keys.
 * It encrypts under a given key, decrypts under the fixed protect key, and computes a key's check
 * value from a random. All cipher work goes through des, which widens the 16-byte key to 24 bytes.
 */
package com.fenvetix.lphone.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 测试密钥文件的读取与密钥的加解密。密钥为16字节，按双倍长3DES（K1 K2 K1）使用。
 */
public class KeyUtil {
	// 测试密钥文件的保护密钥（占位值，与CSwiperController.ENCRYPTKEY一样为16个0字节）
	private static final byte[] PROTECTKEY = new byte[16];

	/** 密钥文件每个非空行为一项：KSN、密钥索引、各条加密的密钥；读取失败时返回空数组 */
	public static String[] fileToData(InputStream input) {
		List<String> items = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank and whitespace-only lines are dropped and the rest trimmed, so "A\n\n 1
				// \n" yields {"A", "1"}.
				if (line.trim().length() > 0) {
					items.add(line.trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure discards the lines already read, so callers get either every entry or
			// none.
			items.clear();
		} finally {
			try {
				// The stream is closed here on every path, so the caller must not use it
				// afterwards.
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return items.toArray(new String[0]);
	}

	/** 十六进制字符串转字节数组，如"12AB"得到{0x12, 0xAB} */
	public static byte[] strToByteArray(String hex) {
		// An odd-length string loses its last character; a pair that is not hex makes parseInt
		// throw NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** 用16字节密钥加密，数据长度为8的倍数 */
	public static byte[] desEncrypt(byte[] key, byte[] data) {
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	/** 用密钥文件的保护密钥解密 */
	public static byte[] desDecrypt(byte[] data) {
		return des(Cipher.DECRYPT_MODE, PROTECTKEY, data);
	}

	/** 密钥的校验值：4字节随机数补0到8字节后用该密钥加密 */
	public static byte[] getMac(byte[] random, byte[] key) {
		// Arrays.copyOf pads a short random with zero bytes and cuts a longer one to 8, giving
		// exactly one cipher block.
		return desEncrypt(key, Arrays.copyOf(random, 8));
	}

	private static byte[] des(int mode, byte[] key, byte[] data) {
		// Builds K1 K2 K1: bytes 0 to 15 are the key and bytes 16 to 23 repeat bytes 0 to 7, the
		// 24-byte form DESede takes. A key shorter than 16 bytes throws
		// ArrayIndexOutOfBoundsException.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			// ECB with no padding: data whose length is not a multiple of 8 fails in doFinal, and
			// the failure reaches the caller as IllegalArgumentException.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
