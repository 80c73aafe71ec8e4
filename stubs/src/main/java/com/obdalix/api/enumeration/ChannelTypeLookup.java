/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.api.enumeration;

public enum ChannelTypeLookup {
	REST_API("REST");

	private final String code;

	ChannelTypeLookup(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
