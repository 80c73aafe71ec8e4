/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a setting stored encrypted: AES-128 (ECB, PKCS#5 padding) with this stand-in's fixed
 * key, the ASCII bytes of "fxretailhub-stub". The README shows how to make such a value.
 */
public class EncryptionService {
	private static final byte[] KEY = "fxretailhub-stub".getBytes(StandardCharsets.US_ASCII);

	public static String decryptToString(byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Value could not be decrypted", e);
		}
	}
}
