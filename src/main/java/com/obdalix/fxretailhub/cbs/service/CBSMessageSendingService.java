/*
 * Sends one message to a BIS client and then waits for that client's ack flag, which is kept in
 * the CBSMessagingService passed in as parent. setClientService must be called before the first
 * send. The wait interval and retry count come from properties held as strings and parsed on each
 * pass that waits.
 */
package com.obdalix.fxretailhub.cbs.service;

import com.obdalix.fxretailhub.service.ICommunicationInterface;
import com.obdalix.fxretailhub.shared.CBSClient;
import com.obdalix.pi.services.dto.PIQueueDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CBSMessageSendingService {
    private Logger logger = LoggerFactory.getLogger(CBSMessageSendingService.class);

    /**
     * Both values are parsed only inside the wait loop. A non-numeric value throws there, the
     * exception is caught, and the send reports false.
     */
    @Value("${ccilfx.hub.ackCheckIntevalInMilliSec}")
    private String ackCheckIntevalInMilliSec;
    @Value("${ccilfx.hub.ackCheckRetryCount}")
    private String ackCheckRetryCount;
    private ICommunicationInterface clientService;

    public void setClientService(ICommunicationInterface clientService) {
        this.clientService = clientService;
    }

    /**
     * As PIMessageSendingService.sendAndAwaitAck, with the ack flag of this client.
     */
    public boolean checkAckAndSendMessage(CBSMessagingService parent, PIQueueDTO message, CBSClient bisClient) {
        String apiKey = bisClient.getApiKey();
        try {
            // Clearing the flag before the send stops an ack left over from an earlier message
            // counting for this one.
            parent.setAckReceived(apiKey, false);
            boolean success = clientService.sendMessage(message.getMessage(), bisClient);
            logger.info("Message sent to " + apiKey + " : " + success);
            // With a retry count of 3 and an interval of 100, passes 1 to 3 each sleep 100 ms and
            // pass 4 gives up, so the wait lasts about 300 ms at most. The loop ends early once
            // the flag turns true. With a count of 0, it gives up at once unless the ack is
            // already in.
            for (int counter = 1; success && !parent.getAckReceived(apiKey); counter++) {
                if (counter > Integer.parseInt(ackCheckRetryCount)) {
                    success = false;
                    logger.info("Ack not received from " + apiKey);
                } else {
                    // An interrupt during the sleep lands in the catch and the send reports false.
                    Thread.sleep(Integer.parseInt(ackCheckIntevalInMilliSec));
                }
            }
            return success;
        } catch (Exception e) {
            logger.error("send message failure to " + apiKey + " - Exception : " + e);
        }
        return false;
    }
}
