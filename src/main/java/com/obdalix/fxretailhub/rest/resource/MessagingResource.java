/*
 * Receives HTTP POSTs under /hub and hands each body to MessageProcessingService: /send carries
 * messages from registered clients, /connect handles client registration and /message-from-pi
 * carries messages from PI. Spring only creates this controller when ccilfx.hub.protocol is HTTP,
 * so with any other protocol none of these routes exist.
 */
package com.obdalix.fxretailhub.rest.resource;

import com.obdalix.fxretailhub.service.MessageProcessingService;
import com.obdalix.pi.shared.PISharedValues;

import jakarta.servlet.http.HttpServletRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ConditionalOnProperty(
   name = "ccilfx.hub.protocol",
   havingValue = "HTTP"
)
@RestController
@RequestMapping("/hub")
public class MessagingResource {
   @Inject
   private MessageProcessingService messageProcessingService;
   private Logger logger = LoggerFactory.getLogger(MessagingResource.class);

   @PostMapping("/send")
   public ResponseEntity<String> sendMessage(@RequestBody String message, HttpServletRequest request) {
      ResponseEntity<String> response;
      // All three headers must be present, but only a null header is rejected, so an empty value
      // still passes. If any is missing the caller gets a 400 with a plain-text reason and the
      // service is never called.
      if (request.getHeader("IP") != null && request.getHeader("PORT") != null && request.getHeader("APIKEY") != null) {
         this.logger.info("Message received from " + request.getHeader("IP") + ":" + request.getHeader("PORT"));
         // Whatever string the service returns becomes the body of a 200 response.
         response = ResponseEntity.ok(this.messageProcessingService.handleBisMessage(message, request));
      } else {
         response = ResponseEntity.badRequest().body("Required header is missing");
      }

      return response;
   }

   @PostMapping("/connect")
   public String connect(@RequestBody String host, HttpServletRequest request) {
      // p_Destination is the shared value that LookupService.initialise sets to PI.
      this.logger.info("Connection received from " + PISharedValues.p_Destination + ",host :" + host);
      return this.messageProcessingService.handleClientRegistration(host, request);
   }

   @PostMapping("/message-from-pi")
   public String receivePiMessage(@RequestBody String message) {
      this.logger.info("Message received from PI");
      return this.messageProcessingService.handlePiMessage(message);
   }
}
