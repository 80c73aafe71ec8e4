/*
 * Starts the Spring Boot application with scheduling enabled. Once the context is up, a runner
 * calls validateProtocol, then initialises the lookup service, then the startup service, in that
 * order.
 */
package com.obdalix.fxretailhub;

import com.obdalix.fxretailhub.service.LookupService;
import com.obdalix.fxretailhub.service.StartupService;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class FxRetailHubApplication {

	public static void main(String[] args) {
		SpringApplication.run(FxRetailHubApplication.class, args);
	}

	@Bean
	public ApplicationRunner startHub(StartupService startupService, LookupService lookupService) {
		// The runner runs after the context has started. Any exception it throws propagates and
		// ends startup.
		return args -> {
			startupService.validateProtocol();
			lookupService.initialise();
			startupService.initialise();
		};
	}
}
