/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.service;

import com.obdalix.service.dto.CertificateValidityDTO;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads a PKCS#12 file (.pfx, with its password) or an X.509 certificate (.cer, password null).
 */
public class DigitalSignatureService {

	public CertificateValidityDTO getCertificateValidity(byte[] data, String password) throws Exception {
		X509Certificate certificate = getCertificate(data, password);
		return new CertificateValidityDTO(certificate.getNotBefore(), certificate.getNotAfter());
	}

	/** Null for a .cer, which holds no private key. */
	public PrivateKey getPrivateKey(byte[] data, String password) throws Exception {
		if (password == null) {
			return null;
		}
		KeyStore store = getKeyStore(data, password);
		return (PrivateKey) store.getKey(store.aliases().nextElement(), password.toCharArray());
	}

	public PublicKey getPublicKey(byte[] data, String password) throws Exception {
		return getCertificate(data, password).getPublicKey();
	}

	private X509Certificate getCertificate(byte[] data, String password) throws Exception {
		if (password == null) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		}
		KeyStore store = getKeyStore(data, password);
		return (X509Certificate) store.getCertificate(store.aliases().nextElement());
	}

	private KeyStore getKeyStore(byte[] data, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(data), password.toCharArray());
		if (!store.aliases().hasMoreElements()) {
			throw new GeneralSecurityException("No entry in the PFX file");
		}
		return store;
	}
}
