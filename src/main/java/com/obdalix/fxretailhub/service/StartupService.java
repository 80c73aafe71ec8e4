/*
 * Checks the configured hub protocol and wires the messaging services together at startup.
 * validateProtocol ends the process when the protocol text is not a PIProtocols constant name.
 * initialise does nothing beyond a log line for NONE. For HTTP it connects the REST clients to
 * MessageProcessingService and starts PI sending. For any protocol other than NONE it then creates
 * the message generator and marks the configuration initialised.
 */
package com.obdalix.fxretailhub.service;

import com.obdalix.api.enumeration.ChannelTypeLookup;
import com.obdalix.fxretailhub.cbs.rest.service.RESTClientService;
import com.obdalix.fxretailhub.cbs.service.CBSMessagingService;
import com.obdalix.fxretailhub.enumeration.PIProtocols;
import com.obdalix.fxretailhub.pi.rest.service.PIRESTClientService;
import com.obdalix.fxretailhub.pi.services.PIMessagingService;
import com.obdalix.pi.shared.PISharedValues;

import javax.inject.Inject;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StartupService
{	
	@Inject
	private ConfigurationValuesService configurationValuesService;
	
	@Inject
	private MessageProcessingService messageProcessingService;
	
	@Inject
	private RESTClientService restClientService;
	
	@Inject
	private CBSMessagingService cbsMessagingService;
	
	@Inject
	private PIRESTClientService piRestClientService;
	
	@Inject
    private PIMessagingService piMessagingService;
	
	private Logger logger= LoggerFactory.getLogger(StartupService.class);
	
	public void validateProtocol()
	{
		try
		{
			// isValidEnum matches constant names case-sensitively and returns false for null, so a
			// missing value also aborts.
			if(!EnumUtils.isValidEnum(PIProtocols.class, this.configurationValuesService.getHubProtocol()))
			{
				abort("Invalid HUB protocol");
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	private void abort(String message)
    {
        this.logger.error(message);
        this.logger.error("Closing application");
        // Ends the JVM with a non-zero status; nothing after this call runs.
        System.exit(-1);
    }
	
	public void initialise()
	{
		try
		{
			if(this.configurationValuesService.getHubProtocol().equals(PIProtocols.NONE.toString()))
        	{
        		this.logger.info("Communication to PI and BIS is disabled");
        	}
        	else
        	{
        		// Only HTTP wires the REST clients and starts PI sending; TCPIP skips this block
        		// but still gets a generator and the initialised flag.
        		if(!this.configurationValuesService.getHubProtocol().equals(PIProtocols.TCPIP.toString()) && this.configurationValuesService.getHubProtocol().equals(PIProtocols.HTTP.toString()))
        		{
        			this.restClientService.setMessageProcessor(this.messageProcessingService);
        			this.cbsMessagingService.setRestClientService(this.restClientService);
        			PISharedValues.channel= ChannelTypeLookup.REST_API.getCode();
        			
        			this.piRestClientService.setMessageProcessor(this.messageProcessingService);
        			this.piMessagingService.startSending(this.piRestClientService);
        			this.piMessagingService.loadUnprocessedMessages();
        		}
        		
        		// With protocol NONE this line is skipped, so MessageProcessingService keeps a
        		// null generator.
        		this.messageProcessingService.createMessageGenerator();
        		
        		this.configurationValuesService.setInitialised(true);
        		
        		
        		this.logger.info("Initialise HUB as "+ this.configurationValuesService.getHubProtocol() +" server complete");
        		if(this.configurationValuesService.getEncryptionRequired())
				{
					this.logger.info("Initialise HUB with encryption");
				}
				else
				{
					this.logger.info("Initialise HUB without encryption");
				}
        	}
		}
		catch(Exception ex)
		{
			this.logger.error("Error in initalise : "	+ ex.getMessage());			
			throw ex;
		}
	}
}
