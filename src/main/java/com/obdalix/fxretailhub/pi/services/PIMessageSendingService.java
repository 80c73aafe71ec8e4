/*
 * Sends one queued message through the client set by setClientService, then waits for an
 * acknowledgement by polling the ackReceived flag on the given PIMessagingService. That flag is
 * state shared with the parent, which is expected to turn true when PI acknowledges. The wait
 * stops when the flag turns true or when the retry count runs out. setClientService has to be
 * called before any send, otherwise the send fails and returns false.
 */
package com.obdalix.fxretailhub.pi.services;

import com.obdalix.fxretailhub.pi.rest.service.PIRESTClientService;
import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PIMessageSendingService {
    private Logger logger = LoggerFactory.getLogger(PIMessageSendingService.class);

    /**
     * Sleep time in milliseconds between flag checks; the property name is spelled as it stands.
     */
    @Value("${ccilfx.hub.ackCheckIntevalInMilliSec}")
    private String ackCheckIntevalInMilliSec;
    /**
     * Number of sleeps allowed before giving up on the acknowledgement.
     */
    @Value("${ccilfx.hub.ackCheckRetryCount}")
    private String ackCheckRetryCount;
    private ICommunicationInterface clientService;
    @Inject
    private PIRESTClientService restClientService;

    public void setClientService(ICommunicationInterface clientService) {
        this.clientService = clientService;
    }

    public boolean sendAndAwaitAck(PIMessagingService parent, PIQueueDTO message) {
        try {
            logger.info("Ack received status from PI is - " + parent.getAckReceived());
            Integer counter = 0;
            // Cleared before sending, so a true left over from an earlier message cannot count as
            // this message's acknowledgement.
            parent.setAckReceived(false);
            boolean success = sendMessage(message.getMessage());
            if (!success) {
                // On a failed send the flag is set true only to skip the wait loop; success stays
                // false, so false is returned.
                parent.setAckReceived(true);
            }
            else{
                logger.info("Message sent waiting for ack from PI.");
            }
            // With a retry count of 3 and an interval of 1000, counter values 1 to 3 each sleep
            // one second, and at 4 the loop gives up, so the wait lasts about three seconds.
            while (!parent.getAckReceived()) {
                counter++;
                if (counter > Integer.parseInt(ackCheckRetryCount)) {
                    success = false;
                    logger.info("Ack not received from PI.");
                    break;
                }
                Thread.sleep(Integer.parseInt(ackCheckIntevalInMilliSec));
            }
            if(success){
                logger.info("Ack received from PI.");
            }
            return success;

        } catch (Exception e) {
            // An interrupt during the sleep or a non-numeric property lands here and yields false.
            logger.error("send message failure from PI - Exception : " + e);
        }
        return false;
    }

    /**
     * Synchronized, so calls through this instance run one at a time even from several threads.
     */
    public synchronized boolean sendMessage(String message) {
        try {
            logger.info("Send message begin to PI");
            boolean ready = clientService.sendPIMessage(message);
            logger.info("Send message to PI complete");
            return ready;

       } catch (Exception e) {
            logger.error("send message to PI - Exception : " + e);
        }
        return false;
    }
}
