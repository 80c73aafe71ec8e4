/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.message;

import lombok.Getter;
import lombok.Setter;

/** The body of an AD02: resend what was sent after the timestamp (MessageValues.sOriginatingTimeStampFormat). */
@Getter
@Setter
public class ResendAfterTimestampMessage extends Message.Body {
	private String timestamp;
}
