/*
 * Keeps three things for each BIS client API key: a pending queue, an ack flag, and message files
 * in the client's outbox and acked folders. sendMessage writes a message's file and then enqueues
 * it. checkAndGetMessageFromCBSQueue takes messages off the queue, and updateSentStatus moves a
 * sent message's file from outbox to acked. Both maps are concurrent because the sending threads
 * started in setRestClientService share this service with its callers.
 */
package com.obdalix.fxretailhub.cbs.service;

import com.obdalix.fxretailhub.cbs.service.thread.CBSMessageSendingThread;
import com.obdalix.fxretailhub.common.MessageUtils;
import com.obdalix.fxretailhub.library.FileManipulationLibrary;
import com.obdalix.fxretailhub.service.ConfigurationValuesService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.fxretailhub.shared.CBSClient;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The BIS twin of PIMessagingService: one queue, outbox and ack flag per client API key.
 */
@Service
public class CBSMessagingService {
    @Inject
    private CBSMessageSendingService messageSendingService;

    @Inject
    private ConfigurationValuesService configService;

    /**
     * A key with no entry reads as false through getAckReceived. Entries are added per key and
     * never removed here.
     */
    private Map<String, Boolean> ackReceived = new ConcurrentHashMap<>();
    /**
     * Queues are created on first use by queueOf. ConcurrentLinkedQueue lets adds and polls from
     * different threads run without locking.
     */
    private Map<String, Queue<PIQueueDTO>> pendingMessages = new ConcurrentHashMap<>();
    private Logger logger = LoggerFactory.getLogger(CBSMessagingService.class);

    /**
     * The client is set on the sending service before the threads start, one for each BIS client.
     */
    public void setRestClientService(ICommunicationInterface clientService) {
        // The interface is set on the one shared sending service, so every thread started below
        // sends through it.
        messageSendingService.setClientService(clientService);
        for (CBSClient bisClient : configService.getBisClients().values()) {
            // Each thread is given this service as parent, so the ack flags it waits on are the
            // ones set through setAckReceived here.
            new CBSMessageSendingThread(this, messageSendingService, clientService, bisClient).start();
        }
    }

    public Boolean getAckReceived(String apiKey) {
        return ackReceived.getOrDefault(apiKey, false);
    }

    public void setAckReceived(String apiKey, Boolean flag) {
        ackReceived.put(apiKey, flag);
    }

    /*
     * Stored in the client's outbox as MRN_timestamp.txt, the name resend splits, then enqueued
     */
    public void sendMessage(String messageReferenceNo, String originatingTimestamp, String message, String apiKey) throws IOException {
        // The reference number "A/1_2" with timestamp "2026" gives "A-1-2_2026". Sanitizing keeps
        // "_" as the only separator in the name.
        String fileName = MessageUtils.sanitizeName(messageReferenceNo) + "_" + MessageUtils.sanitizeName(originatingTimestamp);
        // The file is written before the message is enqueued, so every queued message already has
        // its outbox file. If the write throws, nothing is queued and the IOException goes to the
        // caller.
        FileManipulationLibrary.writeOverrideFile(configService.getHubOutboxPath(apiKey) + "/" + fileName + ".txt", message);
        queueOf(apiKey).add(new PIQueueDTO(fileName, message));
    }

    /**
     * Returns null when nothing is pending for the client.
     */
    public PIQueueDTO checkAndGetMessageFromCBSQueue(String apiKey) {
        return queueOf(apiKey).poll();
    }

    public void updateSentStatus(PIQueueDTO queueMessage, String apiKey) {
        // Rebuilds the name sendMessage gave the file: the queued file name plus ".txt".
        String name = "/" + queueMessage.getFileName() + ".txt";
        try {
            FileManipulationLibrary.moveFile(configService.getHubOutboxPath(apiKey) + name, configService.getHubAckedPath(apiKey) + name);
        } catch (IOException e) {
            // A failed move is only logged; the file stays in the outbox.
            logger.error("Error while update sent status - " + queueMessage.getFileName() + " - Exception : " + e);
        }
    }

    private Queue<PIQueueDTO> queueOf(String apiKey) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two callers asking for a new key
        // get the same queue.
        return pendingMessages.computeIfAbsent(apiKey, key -> new ConcurrentLinkedQueue<>());
    }
}
