/*
 * Sends a message to the PI endpoint by HTTP POST through the shared RestTemplate. sendPIMessage
 * builds the URL from the configured protocol, the PI host and port, and an identifier, then
 * appends "/send". It requires a status of exactly 200 and hands the reply body to the message
 * processor set through setMessageProcessor. Any failure along the way is logged and reported as
 * false rather than thrown.
 */
package com.obdalix.fxretailhub.pi.rest.service;

import com.obdalix.fxretailhub.pi.services.PIMessageSendingService;
import com.obdalix.fxretailhub.service.ConfigurationValuesService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.fxretailhub.service.MessageProcessingService;
import com.obdalix.fxretailhub.shared.CBSClient;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class PIRESTClientService implements ICommunicationInterface {

	/**
	 * URL scheme placed before "://", for example http or https.
	 */
	@Value("${ccilfx.hub.pi.rest.protocol}")
	private String interfaceProtocol;
	@Value("${ccilfx.hub.pi.rest.identifier}")
	private String interfaceIdentifier;

	@Inject
	private ConfigurationValuesService configService;

	@Inject
	private PIMessageSendingService messageSendingService;

	@Inject
	@Qualifier("RESTTemplate")
	private RestTemplate restTemplate;

	/**
	 * Never reassigned in this class, so isConnected always reports true.
	 */
	private Boolean ready = true;
	private MessageProcessingService messageProcessor;

	private static final Logger logger = LoggerFactory.getLogger(PIRESTClientService.class);

	/**
	 * Must be set before sendPIMessage; otherwise handling the reply fails and the send reports
	 * false after the post has gone out.
	 */
	public void setMessageProcessor(MessageProcessingService messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	@Override
	public Boolean isConnected() {
		return ready;
	}

	@Override
	public Boolean sendPIMessage(String message) {

		String url = buildUrl() + "/send";
		String reply = "";
		boolean success = false;

		try {
			// No headers are added, so the content type is left to RestTemplate's String
			// converter.
			HttpHeaders headers = createHeaders();
			HttpEntity<String> request = new HttpEntity<String>(message, headers);
			// With RestTemplate's default error handler, 4xx and 5xx replies throw here and land
			// in the catch below.
			ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, request, String.class);
			// Runs before the body is read, so a reply that is not 200 is never passed to the
			// processor.
			validateResponse(responseEntity);
			reply = responseEntity.getBody();
			messageProcessor.handlePiMessageIfPresent(reply);
			// Set last, so an exception from any earlier step leaves the result false.
			success = true;

		} catch (Exception e) {
			// The full stack trace is logged as a single string.
			logger.error("Error in sendPIMessage : " + ExceptionUtils.getFullStackTrace(e));
		}

		return success;
	}

	@Override
	public Boolean sendMessage(String message, CBSClient config) {
		return null;
	}

	/**
	 * Host and port are read from the configuration service on each call rather than stored in a
	 * field.
	 */
	private String buildUrl() {
		return interfaceProtocol + "://" + configService.getPiHost() + ":" + configService.getPiPort() + "/"
				+ interfaceIdentifier;
	}

	private HttpHeaders createHeaders() {
		return new HttpHeaders();
	}

	/**
	 * Only exactly 200 passes. Other 2xx codes such as 204 become an IllegalArgumentException,
	 * which sendPIMessage catches.
	 */
	private <R> void validateResponse(ResponseEntity<R> response) {
		try {
			// A non-200 status is thrown here and rewrapped by the catch below, so the caller
			// always sees IllegalArgumentException carrying the same message.
			if (response.getStatusCode() != HttpStatus.OK) {
				throw new RuntimeException("Failed : HTTP error code : " + response.getStatusCode());
			}

		} catch (Exception e) {
			logger.error("Error in validateResponse : " + e.getMessage());
			throw new IllegalArgumentException(e.getMessage());
		}
	}

}
