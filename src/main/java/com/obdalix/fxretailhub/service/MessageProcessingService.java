/*
 * Accepts message text from BIS clients and from PI, parses it with a PIMessageGenerationService
 * and, by message type and a duplicate-reference check, forwards it, rejects it with a
 * process-status message or just logs it. Each path returns encoded ack text, or an empty string,
 * for the caller to send back. BIS messages that pass go to PI via PIMessagingService; PI messages
 * go to the BIS client whose key is picked by type or from
 * SharedValues.processedMessageReferenceNumbersAndAPIKey, which the BIS path fills.
 * createMessageGenerator must run before any handler. Resend requests read files left in a
 * client's acked folder, which a scheduled job moves to an archive.
 */
package com.obdalix.fxretailhub.service;

import com.obdalix.api.enumeration.PIHeaderRejectionCode;
import com.obdalix.api.enumeration.RejectionLevelLookup;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.fxretailhub.cbs.service.CBSMessagingService;
import com.obdalix.fxretailhub.enumeration.MessageType;
import com.obdalix.fxretailhub.enumeration.PIProtocols;
import com.obdalix.fxretailhub.library.FileManipulationLibrary;
import com.obdalix.fxretailhub.pi.services.PIMessagingService;
import com.obdalix.fxretailhub.shared.CBSClient;
import com.obdalix.fxretailhub.shared.ClientArray;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.message.ResendAfterTimestampMessage;
import com.obdalix.pi.message.enumeration.PIMessageTypes;
import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.services.PIMessageGenerationService;
import com.obdalix.pi.services.dto.PIMessageGeneratorDTO;
import com.obdalix.pi.services.dto.PIQueueDTO;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class MessageProcessingService 
{	
	@Inject
	private CBSMessagingService cbsMessagingService;
	
	@Inject
    private PIMessagingService piMessagingService;
	
	/**
	 * Not injected: it stays null until createMessageGenerator runs, and every handler below
	 * dereferences it.
	 */
	private PIMessageGenerationService messageGenerationService;
	
	@Inject
	private ConfigurationValuesService configurationValuesService;
	
	@Inject
    private ObjectMapper objectMapper;
	
	private Logger logger= LoggerFactory.getLogger(MessageProcessingService.class);
	
	/**
	 * Builds a new generator and replaces any earlier one, so a second call starts from a fresh
	 * instance.
	 */
	public void createMessageGenerator() 
	{
		this.messageGenerationService = new PIMessageGenerationService();
	}
	
	/**
	 * Runs on the cron expression read from the property and does nothing when the hub protocol is
	 * NONE. Once a client's files move from acked to archived, readQueuedMessages no longer sees
	 * them, so a later resend request cannot replay them.
	 */
	@Scheduled(cron = "${ccilfx.hub.processedQueueMessageArchiveTime}")
	public void archiveMessageLogs() 
    {		
		try
		{
			if(!this.configurationValuesService.getHubProtocol().equals(PIProtocols.NONE.toString()))
			{
				for(Map.Entry<String, CBSClient> item: this.configurationValuesService.getBisClients().entrySet())
				{
					String apiKey= item.getValue().getApiKey();
					
					FileManipulationLibrary.moveAllFiles(this.configurationValuesService.getHubAckedPath(apiKey), this.configurationValuesService.getHubArchivedPath(apiKey));
				}
				
	        	logger.info("Message logs archived");
			}
		}
		catch(Exception ex)
		{
			// Any exception, including one from a single client's move, ends the loop, so the
			// remaining clients wait until the next scheduled run.
			logger.error("Error while archiving message - "+ ExceptionUtils.getFullStackTrace(ex));
		}
    }
	
	public String handleBisMessage(String messageText, HttpServletRequest request)
	{
		return this.processBisMessage(messageText, request);
	}
	
	public String handleClientRegistration(String clientName, HttpServletRequest request)
	{
		return this.registerActiveClient(clientName, request);
	}
	
	/**
	 * Returns SUCCESS only when the name was not yet in ClientArray and the insert did not throw.
	 * A name already present returns FAILURE and keeps its stored key. The key stored is the raw
	 * APIKEY header, which the servlet API gives as null when the header is absent.
	 */
	private String registerActiveClient(String clientName, HttpServletRequest request)
	{
		String response= "FAILURE";
		
		try
		{
			String apiKey= request.getHeader("APIKEY");
			
			if(!ClientArray.checkClientDetail(clientName))
			{
				ClientArray.insertClientDetail(clientName, apiKey);
				response= "SUCCESS";
				
				// The comparison only chooses the log text; the client is stored the same way in
				// both cases.
				if("TRADE_CLIENT_API_KEY".equals(apiKey))
				{
					this.logger.info("trade client connected "+ clientName);
				}
				else
				{
					this.logger.info("other client connected "+ clientName);
				}
			}
		}
		catch(Exception ex)
		{
			this.logger.info("active client insert error "+ clientName+ " - "+ ex.toString());
			response= "FAILURE";
		}
		
		return response;
	}
	
	/**
	 * Resolves the sender from the APIKEY header, parses the text, then picks one branch. A
	 * heartbeat returns an empty response. A type the client may not send is rejected and acked. A
	 * new reference is recorded and routed. A repeated reference is rejected and acked. If parsing
	 * produced status entries, they are sent back to the client and an ack is returned. Any
	 * exception leaves whatever response was already set, usually an empty string.
	 */
	private String processBisMessage(String messageText, HttpServletRequest request)
	{
		String httpResponseHeaderValue= "";
		String messageType= "";	
		String apiKey= "";
		
		try
		{
			logger.info("Incoming Message - "+ messageText);
			
			String apiKeyHeader= request.getHeader("APIKEY");
			
			// With no client configured under the header value, the lookup yields null and the
			// next call throws, which the catch at the end turns into an empty response.
			CBSClient clientConfig= this.findClientConfig(apiKeyHeader);
			
			// apiKey stays empty unless the configured key equals the header exactly.
			if(clientConfig.getApiKey().equals(apiKeyHeader))
			{
				apiKey= clientConfig.getApiKey(); 
			}
						
			// A static value shared by all calls; the log lines below and in the PI paths read it
			// as the sender name.
			PISharedValues.p_Destination= apiKey;
			
			// A non-empty status list on the result means the parse rejected the text; an empty or
			// null list means the message and header are usable.
			PIMessageGeneratorDTO messageDTO= this.messageGenerationService.parseAndGetMessage(apiKey, messageText, this.configurationValuesService.getHubToBisEncryptionRequired());
						
			if(messageDTO.getMessageStatus()==null || messageDTO.getMessageStatus().size()==0)
			{							
				
				logger.info("Message reference: "+ messageDTO.getMessage().getHeader().getMessageReferenceNo() + ",Api key: " + apiKey);
				
				// Combines reference and key, so reference M123 from client K9 becomes M123_K9,
				// and the same reference from two different clients counts as two messages.
				String referenceNumber=messageDTO.getMessage().getHeader().getMessageReferenceNo()+"_"+apiKey;
				if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD03.toString()))
				{
					logger.info("Heart beat message received from "+ PISharedValues.p_Destination);
				}
				else if(!this.isAuthorizedRequest(messageDTO.getMessage().getHeader().getMessageType(), request.getHeader("APIKEY"), request.getRemoteAddr(), request.getHeader("PORT")))
				{
					httpResponseHeaderValue= this.rejectInvalidMessageType(messageDTO, apiKey);
				}
				else if(!messageGenerationService.isMRNwithAPIKeyExists(referenceNumber))
				{
					// Maps the bare reference to the sender's key; resolveApiKey uses this map to
					// send PI replies back to the right client. It is written before routing, so
					// it is present even if routing throws.
					SharedValues.processedMessageReferenceNumbersAndAPIKey.put(messageDTO.getMessage().getHeader().getMessageReferenceNo(), apiKey);
					httpResponseHeaderValue= this.routeBisMessage(messageDTO.getMessage(), apiKey);
					// Recorded only after routing returns; if routing throws, the reference is not
					// recorded and a resubmission is routed again.
					messageGenerationService.addMRNwithAPIKey(referenceNumber);
				}
				else
				{
					logger.info("MRN already exists "+ messageDTO.getMessage().getHeader().getMessageReferenceNo());
					// The sender gets both a rejection status for the duplicate and an ack for its
					// reference.
					this.rejectDuplicateMessage(messageDTO, apiKey);		
					httpResponseHeaderValue= this.formAckMessage(apiKey, messageDTO.getMessage().getHeader().getMessageReferenceNo(), this.configurationValuesService.getHubToBisEncryptionRequired());
				}
			}
			else
			{
				// The parse statuses themselves are sent back to the client as one process-status
				// message.
				this.sendProcessStatus(messageDTO, apiKey);
				
				String messageRefNo= "01";
				
				if(messageDTO.getMessageStatus()!=null && messageDTO.getMessageStatus().size()>0)
				{
					// Uses the source reference of the last status entry: with statuses for
					// sources A then B, the ack carries B.
					messageRefNo= messageDTO.getMessageStatus().get(messageDTO.getMessageStatus().size()-1).getmRNOfSourceMessage();
				}
				
				httpResponseHeaderValue= this.formAckMessage(apiKey, messageRefNo, this.configurationValuesService.getHubToBisEncryptionRequired());
			}
						
		}
		catch (Exception ex)
		{
			logger.error("Error while processing BIS message - "+ ExceptionUtils.getFullStackTrace(ex));
		}
		
		// An empty response is not logged and reaches the caller as an empty string.
		if(!httpResponseHeaderValue.isEmpty())
		{
			logger.info("Outgoing Message - "+ httpResponseHeaderValue);
		}
		
		return httpResponseHeaderValue;
	}
	
	/**
	 * AD02 resend requests pass for any sender. Every other type needs a configured client whose
	 * IP, PORT header and allowed message types all match.
	 */
	private boolean isAuthorizedRequest(String messageType, String apiKey, String ip, String port)
	{
		boolean result= false;
		
		if(messageType.equals(PIMessageTypes.AD02.toString()))
			return true;
		
		CBSClient clientConfig= this.findClientConfig(apiKey);
		
		if(clientConfig!=null)
		{
			result= this.matchesClientConfig(clientConfig, messageType, apiKey, ip, port);
		}
		
		return result;
	}
	
	private boolean matchesClientConfig(CBSClient clientConfig, String messageType, String apiKey, String ip, String port)
	{
		// Maps the type text to a MessageType by its value; a type with no match becomes null and
		// then passes only if the allowed collection contains null.
		MessageType enumType = Arrays.stream(MessageType.values()).filter(x -> x.getValue().equals(messageType)).findAny().orElse(null);
		
		if(clientConfig != null)
		{
			// Compares with equals against the raw request values, so the stored IP and port must
			// match the header text exactly; a missing PORT header passes null to equals.
			return clientConfig.getIpaddress().equals(ip) && clientConfig.getPort().equals(port) && clientConfig.getAllowedMessageTypes().contains(enumType);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Null when no client is configured under that key.
	 */
	private CBSClient findClientConfig(String apiKey)
	{
		return this.configurationValuesService.getBisClients().get(apiKey);
	}
	
	private void rejectDuplicateMessage(PIMessageGeneratorDTO messageDTO, String apiKey)
	{
		MessageStatus messageStatus= new MessageStatus(PIHeaderRejectionCode.MRN_NUMBER_ALREADY_EXISTS.getRejectionCode(), PIHeaderRejectionCode.MRN_NUMBER_ALREADY_EXISTS.getRejectionReason());
		
		this.addStatusAndSendMessage(messageDTO, messageStatus, apiKey);
	}
	
	/**
	 * Appends to the parsed message's own status list and sends the whole list as one
	 * process-status message to the client.
	 */
	private void addStatusAndSendMessage(PIMessageGeneratorDTO messageDTO, MessageStatus messageStatus, String apiKey)
	{
		messageDTO.getMessageStatus().add(messageStatus);
		this.sendProcessStatus(messageDTO, apiKey);
	}
	
	/**
	 * Sends the rejection first, then returns an ack for the original reference.
	 */
	private String rejectInvalidMessageType(PIMessageGeneratorDTO messageDTO, String apiKey)
	{
		MessageStatus messageStatus= new MessageStatus(PIHeaderRejectionCode.INVALID_MESSAGE_TYPE_IS_RECEIVED_FROM_THIS_IP_ADDRESS.getRejectionCode(), PIHeaderRejectionCode.INVALID_MESSAGE_TYPE_IS_RECEIVED_FROM_THIS_IP_ADDRESS.getRejectionReason());
		
		this.addStatusAndSendMessage(messageDTO, messageStatus, apiKey);
		
		return this.formAckMessage(apiKey, messageDTO.getMessage().getHeader().getMessageReferenceNo(), this.configurationValuesService.getHubToBisEncryptionRequired());
	}
	
	/**
	 * The process-status message carries the shared business date formatted with sDateFormat, the
	 * membership id, message-level rejection and every status in the list. It is encoded for the
	 * client with the hub-to-BIS encryption flag and sent under its own new reference and
	 * timestamp.
	 */
	private void sendProcessStatus(PIMessageGeneratorDTO messageDTO, String apiKey)
	{
		Message message= this.messageGenerationService.generateAndGetProcessStatusMessage(PISharedFunctions.getDateStringFromGivenLocalDateAndFormat(MessageValues.sDateFormat, PISharedValues.businessDate), PISharedValues.membershipId, RejectionLevelLookup.MESSAGE_LEVEL.getCode(), messageDTO.getMessageStatus());
		
		String messageText= this.messageGenerationService.formAndGetMessage(apiKey, message, this.configurationValuesService.getHubToBisEncryptionRequired());
		
		this.sendMessageToBis(message.getHeader().getMessageReferenceNo(), message.getHeader().getOriginatingTimestamp(), apiKey, messageText);
	}
	
	/**
	 * AD01 only sets the client's ack flag and returns an empty response. AD02 replays queued
	 * files, then acks. Any other type is re-encoded for PI and queued, but only when the protocol
	 * is not NONE; with NONE nothing is sent, the response is empty, and the caller still records
	 * the reference.
	 */
	private String routeBisMessage(Message message, String apiKey)
	{
		String httpResponseHeaderValue= "";
		
		CBSClient clientConfig= this.configurationValuesService.getBisClients().get(apiKey);
		
		if(message.getHeader().getMessageType().equals(PIMessageTypes.AD01.toString()))
		{
			logger.info("Ack message received from "+ apiKey);
			
			this.cbsMessagingService.setAckReceived(clientConfig.getApiKey(), true);
		}
		else if(message.getHeader().getMessageType().equals(PIMessageTypes.AD02.toString()))
		{
			logger.info("Resend message received from "+ apiKey);
			
			this.processResendMessage(message, apiKey);
			httpResponseHeaderValue= this.formAckMessage(apiKey, message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getHubToBisEncryptionRequired());
		}
		else
		{
			if(!this.configurationValuesService.getHubProtocol().equals(PIProtocols.NONE.toString()))
			{
				logger.info("message received from "+ apiKey +", Msgtype - "+ message.getHeader().getMessageType());
				
				// The text for PI is formed anew with the PI key and PI encryption flag, not
				// copied from the text the client sent.
				String messageText= this.messageGenerationService.formAndGetMessage("PI", message, this.configurationValuesService.getEncryptionRequired());
				
				// sendDataToPi logs and swallows its own exceptions, so the ack below is formed
				// even when queueing fails.
				this.sendDataToPi(message.getHeader().getMessageReferenceNo(), message.getHeader().getOriginatingTimestamp(), messageText);
				
				httpResponseHeaderValue= this.formAckMessage(apiKey, message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getHubToBisEncryptionRequired());
				
				logger.info("Message sent to PI "+ message.getHeader().getMessageType() +", "+ message.getHeader().getMessageReferenceNo());
			}
		}
		
		return httpResponseHeaderValue;
	}
	
	/**
	 * Builds an ack carrying the given reference and encodes it for the destination key, encrypted
	 * or not as the flag says.
	 */
	private String formAckMessage(String apiKey, String messageReferenceNo, boolean isEncrypted)
	{
		Message message= this.messageGenerationService.generateAndGetAckMessage(messageReferenceNo);
		
		return this.messageGenerationService.formAndGetMessage(apiKey, message, isEncrypted);
	}
	
	/**
	 * Null or empty text is skipped after being logged. Exceptions are logged and swallowed, so a
	 * resend loop moves on to the next file.
	 */
	private void sendMessageToBis(String messageReferenceNo, String originatingTimestamp, String apiKey, String message)
	{
		try
		{
			logger.info("Outgoing Message - "+message);
			
			if(message != null && !message.isEmpty())
			{
				this.cbsMessagingService.sendMessage(messageReferenceNo, originatingTimestamp, message, apiKey);
				logger.info("Message sent to BIS "+ messageReferenceNo);
			}
		}
		catch(Exception ex)
		{
			logger.error("sendMessageToBIS - Exception : "+ ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	/**
	 * The body is cast to ResendAfterTimestampMessage, so a body of another type throws
	 * ClassCastException up to processBisMessage. The timestamp is parsed with
	 * sOriginatingTimeStampFormat. An IOException while reading files is logged and nothing is
	 * resent, but routeBisMessage still acks the request.
	 */
	private void processResendMessage(Message message, String apiKey)
	{
		ResendAfterTimestampMessage resendMessage= (ResendAfterTimestampMessage) message.getBody();
		
		
		logger.info("Resend asked from "+ resendMessage.getTimestamp());
		
		Date resendStartTimestamp= PISharedFunctions.parseAndGetDateFromGivenStringAndFormat(resendMessage.getTimestamp(), MessageValues.sOriginatingTimeStampFormat);
		
		List<PIQueueDTO> messages;
		
		try
		{
			messages= this.readQueuedMessages(resendStartTimestamp,apiKey);
			
			this.sendResendMessages(messages, message.getHeader().getMessageReferenceNo(), apiKey);
		}
		catch(IOException ex)
		{
			this.logger.error("Error in processResendMessage : "	+ ExceptionUtils.getStackTrace(ex));
		}
	}
	
	private void sendResendMessages(List<PIQueueDTO> messages, String messageReferenceNo, String apiKey)
	{
		logger.info("Send resend messages out to "+ messageReferenceNo +", count -"+ messages.size());
			
		for(PIQueueDTO messageDTO: messages)
		{
			String fileName= messageDTO.getFileName();
			
			// Files with an empty name or empty content are skipped.
			if(!fileName.equals("") && !messageDTO.getMessage().equals(""))
			{
				// Queued file names carry the message reference number and the originating timestamp
				String[] fileParts= fileName.split("_");
				
				// A name such as A1_T1 is sent as reference A1 with timestamp T1; a name without
				// an underscore throws here, and the exception passes this method's caller, which
				// catches only IOException.
				this.sendMessageToBis(fileParts[0], fileParts[1], apiKey, messageDTO.getMessage());
			}
		}
		
		logger.info("Send resend messages out complete");
	}
	
	
	/**
	 * Lists the .txt files in the client's acked folder and keeps those last modified strictly
	 * after the given time, in the order the helper returns them. Bytes are decoded with the
	 * platform default charset. An IOException on any file aborts the whole read.
	 */
	public List<PIQueueDTO> readQueuedMessages(Date resendStartTimestamp, String apiKey) throws IOException
    {
        List<PIQueueDTO> messages = new ArrayList<>();
        Date messageDate;
        String messageText;
        String fileName;

        File[] files = FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(this.configurationValuesService.getHubAckedPath(apiKey), "txt");
        
        for (File file : files) 
        {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            
            messageDate= new Date(attr.lastModifiedTime().toMillis());

            // Strictly after: a file modified at exactly the requested timestamp is not returned.
            if (messageDate.after(resendStartTimestamp)) 
            {
            	// The extension is removed because the bare name carries the reference and
            	// timestamp that sendResendMessages splits out.
            	fileName= FilenameUtils.removeExtension(file.getName());
                byte[] messageBytes = Files.readAllBytes(Paths.get(file.getCanonicalPath()));
                messageText = new String(messageBytes);
                messages.add(new PIQueueDTO(fileName,messageText));
            }

        }

        return messages;
    }
	
	public String handlePiMessage(String messageText)
	{
		return this.processPiMessage(messageText);
	}
	
	/**
	 * Sets the sender to PI and parses with the PI encryption flag. A heartbeat, a new reference
	 * forwarded to a BIS client, and a repeated reference all end with an ack to PI, since the
	 * assignment after the branches replaces the forward's result. A parse with status entries
	 * sends nothing back to a client and acks under the fixed reference 01. Exceptions are logged
	 * and leave the response empty.
	 */
	private String processPiMessage(String messageText)
	{
		String httpResponseHeaderValue= "";
		
		PISharedValues.p_Destination= "PI";
		
		try
		{
			logger.info("Incoming Message - "+ messageText);
			
			PIMessageGeneratorDTO messageDTO= this.messageGenerationService.parseAndGetMessage(SourceType.PI.toString(), messageText, this.configurationValuesService.getEncryptionRequired());
			
			if(messageDTO.getMessageStatus()==null || messageDTO.getMessageStatus().size()==0)
			{
				if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD03.toString()))
				{
					logger.info("Heart beat message received from "+ PISharedValues.p_Destination);
				}
				else if(!this.messageGenerationService.isMRNExists(messageDTO.getMessage().getHeader().getMessageReferenceNo()))
				{
					httpResponseHeaderValue= this.forwardPiMessageToBis(messageDTO.getMessage());
					
					// Recorded only after forwarding returns, so a forward that throws leaves the
					// reference unrecorded.
					this.messageGenerationService.addMRN(messageDTO.getMessage().getHeader().getMessageReferenceNo());
				}
				else
				{
					logger.info("MRN already exists. So send Ack "+ messageDTO.getMessage().getHeader().getMessageReferenceNo());
				}
				
				httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), messageDTO.getMessage().getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
			}
			else
			{
				String messageRefNo= "01";				
				httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), messageRefNo, this.configurationValuesService.getEncryptionRequired());
			}			
						
		}
		catch (Exception ex)
		{
			logger.error("Error while processing PI message - "+ ExceptionUtils.getFullStackTrace(ex));
		}
		
		if(!httpResponseHeaderValue.isEmpty())
		{
			logger.info("Outgoing Message - "+ httpResponseHeaderValue);
		}
		
		return httpResponseHeaderValue;
	}
	
	private String routeWithClientReference(PIMessageGeneratorDTO messageDTO, String apiKey)
	{
		
		CBSClient clientConfig= this.findClientConfig(apiKey);
		
		apiKey= clientConfig.getApiKey();
		
		messageDTO.getMessage().getHeader().setMessageReferenceNo(messageDTO.getMessage().getHeader().getMessageReferenceNo()+"_"+apiKey);
				
		return this.forwardPiMessageToBis(messageDTO.getMessage());
	}
	
	/**
	 * Does nothing and returns an empty string when the protocol is NONE. Otherwise it picks the
	 * target client, encodes the message for it with the hub-to-BIS flag, sends it and returns an
	 * ack encoded for PI.
	 */
	private String forwardPiMessageToBis(Message message)
	{
		String httpResponseHeaderValue= "";
		String apiKey="";
		
		logger.info("Message received from "+ PISharedValues.p_Destination +" , Msgtype - "+ message.getHeader().getMessageType());
		
		if(!this.configurationValuesService.getHubProtocol().equals(PIProtocols.NONE.toString()))
		{
			
			// The empty key passed in is what resolveApiKey returns when no rule assigns one.
			apiKey= resolveApiKey(message, message.getHeader().getMessageType(), apiKey);
			String messageText= this.messageGenerationService.formAndGetMessage(apiKey, message, this.configurationValuesService.getHubToBisEncryptionRequired());
			
			this.sendMessageToBis(message.getHeader().getMessageReferenceNo(), message.getHeader().getOriginatingTimestamp(), apiKey, messageText);
			httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
		}
		
		return httpResponseHeaderValue;
	}

	// Picks the API key of the BIS client a PI message is addressed to
	private static String resolveApiKey(Message message, String messageType, String apiKey) {

		// FX05 and FX07 always go to the trade client key.
		if(messageType.equals(PIMessageTypes.FX05.toString()) || messageType.equals(PIMessageTypes.FX07.toString()))
		{
			apiKey=  PISharedValues.tradeApiKey;		
		}
		else 
		{
			if(messageType.equals(PIMessageTypes.FX06.toString()))
			{
				// A non-repeating FX06 keeps the empty key. A repeating one uses only the first
				// block's source reference, so a reply to M123 from K9 goes back to K9.
				if(message.getBody().getIsRepeatingBlock())
				{
					apiKey= SharedValues.processedMessageReferenceNumbersAndAPIKey.get(message.getBody().getRepeativeBlocks().get(0).getSourceMessageReferenceNumber());
				}
			}
			else 
			{
				// A reference absent from the map yields null as the key.
				apiKey= SharedValues.processedMessageReferenceNumbersAndAPIKey.get(message.getHeader().getMessageReferenceNo()); 
			}
					
		}

		return apiKey;

	}
	
	/**
	 * Skips null or empty text. Exceptions from queueing are logged and not rethrown, so callers
	 * cannot tell whether the message was queued.
	 */
	public void sendDataToPi(String messageReferenceNo, String originatingTimestamp, String message)
	{
		try
		{
			if(message != null && !message.isEmpty())
			{
			this.piMessagingService.queueMessage(messageReferenceNo, originatingTimestamp, message);
			}
		}
		catch(Exception ex)
		{
			logger.error("sendData - Exception : "+ ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	
	public String handlePiMessageIfPresent(String messageText)
	{
		return this.processPiMessageIfPresent(messageText);
	}
	
	/**
	 * Null or empty text returns an empty string. There is no try block here, so parse or routing
	 * exceptions reach the caller. The sender name is not set. A new reference is handled locally
	 * by routePiMessage instead of being forwarded to BIS, and a repeated reference is only acked.
	 */
	private String processPiMessageIfPresent(String messageText)
	{
		String httpResponseHeaderValue= "";
		
		if(messageText!=null && !messageText.isEmpty())
		{
		
		PIMessageGeneratorDTO messageDTO= this.messageGenerationService.parseAndGetMessage(SourceType.PI.toString(), messageText, this.configurationValuesService.getEncryptionRequired());
		
		if(messageDTO.getMessageStatus()==null || messageDTO.getMessageStatus().size()==0)
		{
			if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD03.toString()))
			{
				logger.info("Heart beat message received from "+ PISharedValues.p_Destination);
			}
			else if(!this.messageGenerationService.isMRNExists(messageDTO.getMessage().getHeader().getMessageReferenceNo()))
			{	
						
				httpResponseHeaderValue= this.routePiMessage(messageDTO.getMessage());
				
				this.messageGenerationService.addMRN(messageDTO.getMessage().getHeader().getMessageReferenceNo());
				
			}
			else
			{
				logger.info("MRN already exists. So send Ack "+ messageDTO.getMessage().getHeader().getMessageReferenceNo());
				
				httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), messageDTO.getMessage().getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
			}

		}
		else
		{
			String messageRefNo= "01";				
			httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), messageRefNo, this.configurationValuesService.getEncryptionRequired());
		}		
		}
		
		return httpResponseHeaderValue;
		
		
	}
	
	/**
	 * AD01 sets PI's ack flag and AD02 is only logged; both return an empty response. FX05, FX07
	 * and every other type return an ack for the message's reference.
	 */
	private String routePiMessage(Message message) {
		
		String httpResponseHeaderValue="";
		if(message.getHeader().getMessageType().equals(PIMessageTypes.AD01.toString()))
		{
			logger.info("PI Ack message received from "+ PISharedValues.p_Destination);
			
			this.piMessagingService.setAckReceived(true);
			
		}
        else if(message.getHeader().getMessageType().equals(PIMessageTypes.AD02.toString()))
		{
			logger.info("PI  Resend message received from "+ PISharedValues.p_Destination);			
		}
        else if(message.getHeader().getMessageType().equals(PIMessageTypes.FX05.toString()))
		{
			logger.info("PI  Trade Response message received from "+ PISharedValues.p_Destination);
			httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
		}
        else if(message.getHeader().getMessageType().equals(PIMessageTypes.FX07.toString()))
		{
			logger.info("PI Trade Recon message received from "+ PISharedValues.p_Destination);
			httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
		}
        else 
        {        	
            logger.info("PI Message received from "+ PISharedValues.p_Destination +" , Msgtype - "+ message.getHeader().getMessageType());
			
			httpResponseHeaderValue= this.formAckMessage(SourceType.PI.toString(), message.getHeader().getMessageReferenceNo(), this.configurationValuesService.getEncryptionRequired());
        }
	  
        return httpResponseHeaderValue;
	}
	
	/**
	 * Returns nothing and has no try block, so parse exceptions reach the caller. Only AD01 has an
	 * effect, setting the ack flag for the given key; heartbeats and resend requests are logged,
	 * and other types and parse failures are ignored.
	 */
	public void handleBisNotification(String messageText, String apiKey)
	{
		if(messageText != null && !messageText.isEmpty())
		{
			PIMessageGeneratorDTO messageDTO= this.messageGenerationService.parseAndGetMessage(apiKey, messageText, this.configurationValuesService.getHubToBisEncryptionRequired());
			
			if(messageDTO.getMessageStatus()==null || messageDTO.getMessageStatus().isEmpty())
			{
				if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD03.toString()))
				{
					logger.info("Heart beat message received from "+ PISharedValues.p_Destination);
				}
				else if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD01.toString()))
				{
					logger.info("Ack message received from "+ PISharedValues.p_Destination);
					
					this.cbsMessagingService.setAckReceived(apiKey, true);
				}
				else if(messageDTO.getMessage().getHeader().getMessageType().equals(PIMessageTypes.AD02.toString()))
				{
					logger.info("Resend message received from "+ PISharedValues.p_Destination);
				}
			}
		}
	}
}
