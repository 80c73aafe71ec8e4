/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.service;

import java.util.Base64;

public class EncodingService {
	public byte[] decodeStringToByteArray(String value) {
		return Base64.getDecoder().decode(value);
	}
}
