/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.api.services.dto;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import lombok.Data;

@Data
public class CertificateDTO {
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private Date issueDate;
	private Date expiryDate;
}
