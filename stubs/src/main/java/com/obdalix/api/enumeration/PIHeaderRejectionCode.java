/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.api.enumeration;

public enum PIHeaderRejectionCode {
	INVALID_MESSAGE("H001", "Message is not a valid message"),
	INVALID_MESSAGE_TYPE("H002", "Message type is not valid"),
	MRN_NUMBER_MISSING("H003", "Message reference number is missing"),
	MRN_NUMBER_ALREADY_EXISTS("H004", "Message reference number already exists"),
	INVALID_MESSAGE_TYPE_IS_RECEIVED_FROM_THIS_IP_ADDRESS("H005", "Invalid message type is received from this IP address"),
	DECRYPTION_OR_VERIFICATION_FAILED("H006", "Message could not be decrypted or verified");

	private final String rejectionCode;
	private final String rejectionReason;

	PIHeaderRejectionCode(String rejectionCode, String rejectionReason) {
		this.rejectionCode = rejectionCode;
		this.rejectionReason = rejectionReason;
	}

	public String getRejectionCode() {
		return rejectionCode;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}
}
