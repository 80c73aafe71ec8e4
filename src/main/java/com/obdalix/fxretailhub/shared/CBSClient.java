/*
 * Holds one client's settings (address, port, API key, message type and certificate directory)
 * plus the set of MessageType values it accepts. Values come from the five-argument constructor or
 * the setters.
 */
package com.obdalix.fxretailhub.shared;

import com.obdalix.fxretailhub.enumeration.MessageType;

import java.util.HashSet;
import java.util.Set;

public class CBSClient {
	private String ipaddress;
	private String apiKey;
	private String port;
	private String messageType;
	/**
	 * Starts empty. Being a HashSet, it keeps only one entry when the same type is added again. If
	 * setAllowedMessageTypes is passed null, a later addMessageTypes throws NullPointerException.
	 */
	private Set<MessageType> allowedMessageTypes = new HashSet<MessageType>();
	
	private String cerDirectory;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
	
	public String getCerDirectory() {
		return cerDirectory;
	}

	public void setCerDirectory(String cerDirectory) {
		this.cerDirectory = cerDirectory;
	}
	
	/**
	 * Returns the live set, so a caller's changes alter this client.
	 */
	public Set<MessageType> getAllowedMessageTypes() {
		return allowedMessageTypes;
	}

	public void setAllowedMessageTypes(Set<MessageType> allowedMessageTypes) {
		this.allowedMessageTypes = allowedMessageTypes;
	}

	public void addMessageTypes(MessageType messageType) {
		allowedMessageTypes.add(messageType);
	}

	public CBSClient(String ipaddress, String apiKey, String port, String messageType, String cerDirectory) {
		this.ipaddress = ipaddress;
		this.apiKey = apiKey;
		this.port = port;
		this.messageType = messageType;
		this.cerDirectory = cerDirectory;
	}
	/**
	 * Leaves every string null and the set empty.
	 */
	public CBSClient() {
		
	}
}
