/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.shared;

/** What the library asks of the program that uses it. */
public interface IPIBondingChild {
	String getBankMembershipID();

	void logError(Exception ex);

	/** The file of processed "MRN_APIKEY" lines. */
	String getProcessedMRNFileName();

	Integer getMessageReferenceNoSequenceLength();

	String getMessageReferenceNoSourceIdentiferTag();

	/** The next number of the participant's MRN sequence. */
	Long updateAndGetMRNSequence(String participantCode);

	Boolean isValidateMRN();
}
