/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.message.enumeration;

public enum PIMessageTypes {
	/** Acknowledgement */
	AD01,
	/** Resend request */
	AD02,
	/** Heartbeat */
	AD03,
	/** Trades */
	FX01,
	/** Swap quotes */
	FX02,
	/** Markup */
	FX03,
	/** Limits */
	FX04,
	/** Trade response */
	FX05,
	/** Process status */
	FX06,
	/** Trade recon */
	FX07,
	/** Customer approval */
	FX08
}
