/*
 * Implements the communication interface for BIS clients over HTTP. sendMessage builds the
 * client's URL from two configured values and the client's own address, posts the message through
 * the injected RestTemplate, and hands a 200 reply to the message processor with the client's API
 * key. setMessageProcessor must be called before any send; with no processor, the handling step
 * throws, the exception is caught, and the send reports false. isConnected always answers true and
 * sendPIMessage always answers false.
 */
package com.obdalix.fxretailhub.cbs.rest.service;

import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.fxretailhub.service.MessageProcessingService;
import com.obdalix.fxretailhub.shared.CBSClient;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * The BIS twin of PIRESTClientService: posts to the client's own IP and port.
 */
@Service
public class RESTClientService implements ICommunicationInterface {

	@Value("${ccilfx.hub.bis.rest.protocol}")
	private String interfaceProtocol;
	@Value("${ccilfx.hub.bis.rest.identifier}")
	private String interfaceIdentifier;

	@Inject
	@Qualifier("RESTTemplate")
	private RestTemplate restTemplate;

	private MessageProcessingService messageProcessor;

	private static final Logger logger = LoggerFactory.getLogger(RESTClientService.class);

	public void setMessageProcessor(MessageProcessingService messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	@Override
	public Boolean isConnected() {
		// No check is made; every caller sees this client as connected.
		return true;
	}

	@Override
	public Boolean sendPIMessage(String message) {
		// PI messages are not sent through this client; every call reports failure.
		return false;
	}

	/**
	 * Returns false for any failure: a connection error, a status other than 200, or an exception
	 * while handling the reply.
	 */
	@Override
	public Boolean sendMessage(String message, CBSClient cbsClient) {
		String url = interfaceProtocol + "://" + cbsClient.getIpaddress() + ":" + cbsClient.getPort() + "/"
				+ interfaceIdentifier + "/send";
		try {
			ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, message, String.class);
			// Throwing here sends a non-200 reply through the same catch and log as a connection
			// error, so its body never reaches the processor.
			if (responseEntity.getStatusCode() != HttpStatus.OK) {
				throw new IllegalArgumentException("Failed : HTTP error code : " + responseEntity.getStatusCode());
			}
			// The reply is handled before true is returned, so an exception thrown while handling
			// it still makes the whole send report false even though the post went through.
			messageProcessor.handleBisNotification(responseEntity.getBody(), cbsClient.getApiKey());
			return true;
		} catch (Exception e) {
			logger.error("Error in sendMessage to " + cbsClient.getApiKey() + " : " + ExceptionUtils.getFullStackTrace(e));
		}
		return false;
	}
}
