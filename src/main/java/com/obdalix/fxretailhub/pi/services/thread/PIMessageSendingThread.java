/*
 * Drains the PI message queue through the communication interface. Each dequeued message goes to
 * sendAndAwaitAck, which also receives the messaging service. Failed sends retry every 500 ms, and
 * the message is marked as sent only after a true result.
 */
package com.obdalix.fxretailhub.pi.services.thread;

import com.obdalix.fxretailhub.pi.services.PIMessageSendingService;
import com.obdalix.fxretailhub.pi.services.PIMessagingService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs until interrupted, sending one queued message at a time. Each message is retried until it
 * is sent before the next one is fetched.
 */
public class PIMessageSendingThread extends Thread {
	private Logger log = LoggerFactory.getLogger(PIMessageSendingThread.class);

	private PIMessageSendingService messageSendingService;
	private PIMessagingService messagingService;
	
	private ICommunicationInterface communicationInterface;
	
	public PIMessageSendingThread(PIMessagingService messagingService, PIMessageSendingService messageSendingService, ICommunicationInterface communicationInterface) {
		this.messagingService = messagingService;
		this.messageSendingService = messageSendingService;
		this.communicationInterface = communicationInterface;
	}
	
	@Override
	public void run() {
		log.info("PI client socket write thread started");
		while (true) {
			try {
				// A null result means the queue is empty, so the thread polls again after 100 ms.
				PIQueueDTO message = messagingService.dequeue();
				Boolean sendSuccess = false;
				if(message != null){
					log.info("PI Message fetched from queue");
					sendSuccess = false;
					while(!sendSuccess){
						// While disconnected, no send is tried: the same message is held and the
						// check repeats every 500 ms.
						if (communicationInterface.isConnected()) {
							sendSuccess = messageSendingService.sendAndAwaitAck(messagingService, message);
		
							if(!sendSuccess){
								Thread.sleep(500);
								log.info("Resending PI message");
							} else {
								// markAsSent is reached only after sendAndAwaitAck returned true
								// for this message.
								messagingService.markAsSent(message);
							}
						} else {
							Thread.sleep(500);
						}
					}
					// This 20 ms pause spaces consecutive messages.
					Thread.sleep(20);
				} else {
					Thread.sleep(100);
				}
			} catch(InterruptedException ex) {
				// An interrupt during a sleep stops the thread, with its flag kept set.
				Thread.currentThread().interrupt();
				return;
			} catch(Exception ex) {
				// Any other exception is logged and the loop goes on. If it is thrown during the
				// retries, the held message is dropped without being resent, and the next pass
				// calls dequeue again.
				log.error("Exception while execution - " + ExceptionUtils.getFullStackTrace(ex));
			} 
		}
	}
}
