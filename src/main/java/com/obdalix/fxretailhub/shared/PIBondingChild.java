package com.obdalix.fxretailhub.shared;

import com.obdalix.fxretailhub.service.ConfigurationValuesService;
import com.obdalix.fxretailhub.library.FileManipulationLibrary;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.IPIBondingChild;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIBondingChild implements IPIBondingChild {
	private Logger log = LoggerFactory.getLogger(PIBondingChild.class);
	
	private ConfigurationValuesService configurationValuesService;
	
	public PIBondingChild(ConfigurationValuesService configurationValuesService) {
		this.configurationValuesService = configurationValuesService;
	}
	
	@Override
	public String getBankMembershipID() {
		return PISharedValues.membershipId;
	}
	
	@Override
	public void logError(Exception ex) {
		log.error(ExceptionUtils.getFullStackTrace(ex));
	}
	
	@Override
	public String getProcessedMRNFileName() {
		return configurationValuesService.getProcessedBisMrnFile();
	}
	
	@Override
	public Integer getMessageReferenceNoSequenceLength() {
		return 6;
	}
	
	@Override
	public String getMessageReferenceNoSourceIdentiferTag() {
		return "H";
	}
	
	/**
	 * Adds one to the participant's counter and writes it to a file named as today's date, the
	 * participant code and the configured name, joined by "_". The counter restarts when today's
	 * file is absent.
	 */
	@Override
	public Long updateAndGetMRNSequence(String participantCode){
		String fileName = PISharedFunctions.getDateStringInGivenFormat(MessageValues.sDateFormat) + "_" + participantCode + "_" + configurationValuesService.getMrnPiToBisFile();
		try{
			checkAndResetMRNCounter(participantCode, fileName);
			// First use after a reset loads the value from the file, or 0 if there is none, so the
			// first value returned is 1.
			if(!PISharedValues.currentMRN.containsKey(participantCode)) {
				PISharedValues.currentMRN.put(participantCode, checkAndGetMRNCounter(fileName));
			}
			PISharedValues.currentMRN.put(participantCode, PISharedValues.currentMRN.get(participantCode)+1);
			FileManipulationLibrary.writeOverrideFile(fileName, PISharedValues.currentMRN.get(participantCode).toString());
		} catch (Exception ex) {
			// On failure the cached value is still returned, and it may be missing.
			log.error("Error which getting MRN counter for " + participantCode + " - " + ExceptionUtils.getFullStackTrace(ex));
		}
		return PISharedValues.currentMRN.get(participantCode);
	}
	
	/**
	 * When today's file is absent, the participant's cached counter is dropped. Every .txt file in
	 * the working directory whose name contains "_", the participant code, "_" and the configured
	 * name without its extension is deleted.
	 */
	private void checkAndResetMRNCounter(String participantCode, String fileName) {
		try {
			// No counter file for the current date: drop the cached counter and delete older counter files
			if(!Files.exists(Paths.get(fileName))) {
				if(PISharedValues.currentMRN.containsKey(participantCode)){
					PISharedValues.currentMRN.remove(participantCode);
				}
				File[] existingFiles = FileManipulationLibrary.getFilesOfGivenExtensionAndContainingNameInGivenPath(System.getProperty("user.dir"), "_" + participantCode + "_" + FilenameUtils.removeExtension(configurationValuesService.getMrnPiToBisFile()), "txt");
				for(File file : existingFiles) {
					FileManipulationLibrary.checkAndDeleteFile(file.getAbsolutePath()); 
				}
			}
		} catch (Exception ex) {
			log.error("Error on reset MRN counter - " + ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	public Long checkAndGetMRNCounter(String fileName) {
		Long returnValue = 0L;
		if(Files.exists(Paths.get(fileName))) {
			// Only the first line is read. It is parsed as an int, so a value beyond int range
			// throws.
			returnValue = (long)Integer.parseInt(FileManipulationLibrary.readFile(fileName).get(0));
		}
		return returnValue;
	}
	
	@Override
	public Boolean isValidateMRN() {
		return true;
	}
}
