/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.shared;

public class PIBondingMethods {
	public static IPIBondingChild bondingChild;

	public String getProcessedMRNFileName() {
		return bondingChild.getProcessedMRNFileName();
	}
}
