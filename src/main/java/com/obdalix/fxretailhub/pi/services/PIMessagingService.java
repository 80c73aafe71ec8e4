/*
 * Keeps outgoing PI messages both as .txt files in an outbox directory and in an in-memory FIFO
 * queue, so pending messages can be rebuilt from disk. queueMessage writes the file and then
 * enqueues. loadUnprocessedMessages re-queues every .txt file left in the outbox, and markAsSent
 * moves a file to the acked directory. startSending gives the client to PIMessageSendingService
 * and starts a PIMessageSendingThread that holds this service. The ackReceived flag is shared with
 * sendAndAwaitAck, which clears it before each send and polls it.
 */
package com.obdalix.fxretailhub.pi.services;

import com.obdalix.fxretailhub.common.MessageUtils;
import com.obdalix.fxretailhub.library.FileManipulationLibrary;
import com.obdalix.fxretailhub.pi.services.thread.PIMessageSendingThread;
import com.obdalix.fxretailhub.service.ConfigurationValuesService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PIMessagingService {
    @Inject
    private PIMessageSendingService messageSendingService;

    @Inject
    private ConfigurationValuesService configService;

    private Boolean ackReceived = false;
    /**
     * ConcurrentLinkedQueue lets callers enqueue while the sender thread dequeues, without outside
     * locking.
     */
    private Queue<PIQueueDTO> pendingMessages = new ConcurrentLinkedQueue<>();
    private Logger logger = LoggerFactory.getLogger(PIMessagingService.class);

    public void startSending(ICommunicationInterface clientService) {
        // The client is set before the thread starts, so the thread's first send already has a
        // client.
        messageSendingService.setClientService(clientService);
        PIMessageSendingThread senderThread = new PIMessageSendingThread(this, messageSendingService, clientService);
        senderThread.start();
    }

    public void loadUnprocessedMessages() {
        try {
            File[] files =
                    FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(configService.getPiOutboxPath(), "txt");
            for (File file : files) {
                // "ref_ts.txt" becomes the key "ref_ts"; markAsSent rebuilds the same path by
                // appending ".txt" again.
                String fileName = FilenameUtils.removeExtension(file.getName());
                byte[] filecontentBytes = Files.readAllBytes(Paths.get(file.getCanonicalPath()));
                // Decoded with the platform default charset, which matches the getBytes call in
                // writeToFile.
                String filecontent = new String(filecontentBytes);
                PIQueueDTO queueMsg = new PIQueueDTO(fileName, filecontent);
                enqueue(queueMsg);
            }
        }
        catch(Exception ex)
        {
            // One unreadable file ends the loop, so the files after it are not queued on this
            // call.
            logger.error("Error while fetching unprocessed messages - " + ex.getMessage());
        }
    }

    public Boolean getAckReceived() {
        return ackReceived;
    }

    public void setAckReceived(Boolean flag) {
        this.ackReceived = flag;
    }

    /*
     * 1. Create Queue DTO 2. Store it in PI outbox directory as a file
     * 3. Enqueue it for sending
     */
    public void queueMessage(String messageReferenceNo, String originatingTimestamp, String message) {
        // The same reference number and timestamp give the same file name, so a later message
        // replaces the earlier file.
        String fileName = MessageUtils.sanitizeName(messageReferenceNo) + "_" + MessageUtils.sanitizeName(originatingTimestamp);
        PIQueueDTO msg = new PIQueueDTO(fileName, message);
        // The file is written before enqueuing, so a queued message has a copy on disk; if the
        // write throws, the message is not queued and the exception reaches the caller.
        writeToFile(msg);
        enqueue(msg);
    }
    @SneakyThrows
    public void writeToFile(PIQueueDTO queueMessage) {
        String filePath = configService.getPiOutboxPath() + "/" + queueMessage.getFileName() + ".txt";
        MessageUtils.deleteFileIfExists(Paths.get(filePath)); // discard older or duplicate messages(if any)
        Files.write(Paths.get(filePath), queueMessage.getMessage().getBytes());
    }

    public void markAsSent(PIQueueDTO queueMessage) {
        String source = configService.getPiOutboxPath() + "/" + queueMessage.getFileName() + ".txt";
        String target = configService.getPiAckedPath() + "/" + queueMessage.getFileName() + ".txt";
        try {
            // If the move fails, the outbox copy is deleted so that loadUnprocessedMessages does
            // not pick the message up again; in that case no copy reaches the acked directory.
            FileManipulationLibrary.moveFile(source, target);
        } catch (IOException e) {
            try {
                FileManipulationLibrary.checkAndDeleteFile(source);
            } catch (IOException ex) {
                logger.error("Error in updateSentStatus : " + ex.getMessage());
            }
            logger.error("Error while update sent status - " + queueMessage.getFileName() + " - Exception : " + e);

        }
    }

    public void enqueue(PIQueueDTO queueMessage) {
        pendingMessages.add(queueMessage);
    }

    public PIQueueDTO dequeue() {
        // Returns null when the queue is empty instead of throwing, so a caller can poll without
        // checking first.
        if (pendingMessages.isEmpty())
            return null;
        return pendingMessages.remove();
    }

    public boolean sendMessage(String message) {
        boolean success = true;
        // A null or empty message is not sent and counts as success: "" returns true.
        if (message != null && !message.isEmpty()) {
            // Goes straight to the synchronized send, with no wait for an acknowledgement.
            success = messageSendingService.sendMessage(message);
        }
        return success;
    }

}
