/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.message.shared;

public class MessageValues {
	public static final String sDateFormat = "yyyyMMdd";
	/** Digits only, so a queued file name MRN_timestamp splits on its one "_". */
	public static final String sOriginatingTimeStampFormat = "yyyyMMddHHmmssSSS";
}
