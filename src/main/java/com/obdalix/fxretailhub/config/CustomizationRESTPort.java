/*
 * Sets the embedded servlet server's listening port when the web server factory is customized,
 * choosing between two configured port values by whether the configured hub protocol string equals
 * the HTTP constant's name.
 */
package com.obdalix.fxretailhub.config;

import com.obdalix.fxretailhub.enumeration.PIProtocols;
import com.obdalix.fxretailhub.service.ConfigurationValuesService;

import javax.inject.Inject;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomizationRESTPort implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

	@Inject
	private ConfigurationValuesService configService;

	public void applyPort(ConfigurableServletWebServerFactory container) {
		// Only the exact string "HTTP" takes the first branch; any other protocol, such as TCPIP
		// or NONE, uses the server port instead.
		if (configService.getHubProtocol().equals(PIProtocols.HTTP.toString())) {
			// A non-numeric port value throws NumberFormatException out of customize.
			container.setPort(Integer.parseInt(configService.getPort()));
		} else {
			container.setPort(Integer.parseInt(configService.getServerPort()));
		}

	}

	@Override
	public void customize(ConfigurableServletWebServerFactory factory) {
		applyPort(factory);
	}

}
