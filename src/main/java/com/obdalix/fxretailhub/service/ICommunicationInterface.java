/*
 * Sends outgoing text, either as a PI message or for one CBSClient, and reports whether a
 * connection is up.
 */
package com.obdalix.fxretailhub.service;

import com.obdalix.fxretailhub.shared.CBSClient;

public interface ICommunicationInterface {
	public Boolean sendPIMessage(String message);
	public Boolean sendMessage(String message, CBSClient cbsClient);

	public Boolean isConnected();
}
