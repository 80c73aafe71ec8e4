/*
 * Runs a thread that repeatedly polls CBSMessagingService for a message keyed by the client's API
 * key. It sends that message through CBSMessageSendingService, retrying every 500 ms until a send
 * made while the ICommunicationInterface is connected succeeds, and then marks the message sent.
 * The loop keeps retrying one message until it succeeds, so later messages wait behind it.
 */
package com.obdalix.fxretailhub.cbs.service.thread;

import com.obdalix.fxretailhub.cbs.service.CBSMessageSendingService;
import com.obdalix.fxretailhub.cbs.service.CBSMessagingService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.fxretailhub.shared.CBSClient;
import com.obdalix.pi.services.dto.PIQueueDTO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sender for one client: drains only the queue keyed by bisClient's API key, one message at a
 * time, in a loop that ends only when the thread is interrupted.
 */
public class CBSMessageSendingThread  extends Thread{
	private Logger log = LoggerFactory.getLogger(CBSMessageSendingThread.class);
	
	private CBSMessageSendingService messageSendingService;
	
	private CBSMessagingService messagingService;
	
	private ICommunicationInterface communicationInterface;
	
	private CBSClient bisClient;
	
	public CBSMessageSendingThread(CBSMessagingService messagingService, CBSMessageSendingService messageSendingService, ICommunicationInterface communicationInterface, CBSClient bisClient) {
		this.messagingService = messagingService;
		this.messageSendingService = messageSendingService;
		this.communicationInterface = communicationInterface;
		this.bisClient = bisClient;
	}
	
	@Override
	public void run() {
		log.info("BIS client socket write thread started for :" + this.bisClient.getApiKey());
		
		PIQueueDTO message ;
		
		Boolean sendSuccess = false;
		
		while (true) {
			try {
				message = messagingService.checkAndGetMessageFromCBSQueue(this.bisClient.getApiKey());
				if (message != null) {
					// Reset for each new message so that its retry loop runs.
					sendSuccess = false;
					log.info("BIS Message fetched from queue");
					while (!sendSuccess) {
						// While disconnected, the loop waits 500 ms and checks again without
						// sending.
						if (this.communicationInterface.isConnected()) {
							sendSuccess = this.messageSendingService.checkAckAndSendMessage(messagingService, message, this.bisClient);
							if(!sendSuccess) {
								Thread.sleep(500);
								log.info("Resending BIS message");
								continue;
							}else {
								// The message is marked sent only after a successful send, which
								// also ends the retry loop.
								this.messagingService.updateSentStatus(message, this.bisClient.getApiKey());
							}
						} else {
							Thread.sleep(500);
						}
					}
					Thread.sleep(20);
				} else {
					Thread.sleep(100);
				}
	
			} catch (InterruptedException ex) {
				// Restores the interrupt flag that sleep cleared and ends the thread; this is the
				// loop's only exit.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception ex) {
				// Any other failure is logged, and polling resumes with a fresh fetch from the
				// queue.
				log.error("Exception while execution - " + ExceptionUtils.getFullStackTrace(ex));
			}
		}
	}
}
