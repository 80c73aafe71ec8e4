/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.message.shared;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Why a message was rejected, and the MRN of that message where it could be read. */
@Getter
@Setter
@ToString
public class MessageStatus {
	private String rejectionCode;
	private String rejectionReason;
	private String mRNOfSourceMessage;

	public MessageStatus(String rejectionCode, String rejectionReason) {
		this.rejectionCode = rejectionCode;
		this.rejectionReason = rejectionReason;
	}

	public String getmRNOfSourceMessage() {
		return mRNOfSourceMessage;
	}
}
