/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.api.enumeration;

public enum RejectionLevelLookup {
	MESSAGE_LEVEL("M");

	private final String code;

	RejectionLevelLookup(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
