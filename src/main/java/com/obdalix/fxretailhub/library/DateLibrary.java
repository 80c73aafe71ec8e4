/*
 * Provides static helpers that convert between date-time strings, java.util.Date and java.time
 * values, using fixed patterns or patterns the caller gives. Several parsing helpers return null
 * instead of throwing on bad text, while the formatting helpers throw on null. Settlement strings
 * carry only a date, so they are parsed as LocalDate and widened to midnight.
 */
package com.obdalix.fxretailhub.library;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateLibrary {	
	
	/**
	 * Here n is nano-of-second padded to nine digits, so a time 5 ns past the second ends in
	 * .000000005.
	 */
	private static final String timeStampFormat = "yyyyMMddHHmmss.nnnnnnnnn";
	private static final String expiryTimeStampFormat = "yyyyMMddHHmmss";
	private static final String settlementTimeStampFormat = "yyyyMMdd";
	private static final String timeStampFormat_ddMMyyyy = "ddMMyyyy";
	private static final String timeStampFormat_dd_MMM_yyyy = "dd-MMM-yyyy";
	private static final String timeStampFormat_dd_MMM_yyyy_HH_mm_ss = "dd-MMM-yyyy HH:mm:ss";
	
	/**
	 * Returns null on any parse failure, including a null value, because trim runs inside the try;
	 * an invalid pattern still throws because ofPattern is called outside it. A date-only format
	 * also fails here, since LocalDateTime needs time fields.
	 */
	public static LocalDateTime parseAndGetDateFromGivenStringAndFormat(String value , String format){
		LocalDateTime returnValue = null;
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(format);


		try {
			returnValue = LocalDateTime.parse(value.trim(), dateFormat);
		} catch (Exception ex) {
			returnValue = null;
		}
		
		
		return returnValue ;
	}
	
	
	public static String getDateStringInGivenFormat(String format , LocalDateTime inputDate){
		DateTimeFormatter df = DateTimeFormatter.ofPattern(format);	    
	    
		return df.format(inputDate);
	}
	
	public static LocalDateTime getLocalDateTimeFromGivenDate(Date inputDate){
		ZoneId defaultZoneId = ZoneId.systemDefault();
		// Reads the instant in the JVM's current default zone, so the same Date can map to
		// different local times on hosts in different zones.
		return inputDate.toInstant().atZone(defaultZoneId).toLocalDateTime();
	}
	
	public static LocalDateTime getCurrentLocalDateTime() {
		return LocalDateTime.now();
	}
	
	public static LocalDate getCurrentLocalDate() {
		return LocalDate.now();
	}
	
	/**
	 * True when the date lies on or between the days of fromDate and toDate, in the JVM default zone.
	 */
	public static boolean isGivenDateBetweenFromAndToDates(LocalDate date, Date fromDate, Date toDate) {
		return !date.isBefore(getLocalDateTimeFromGivenDate(fromDate).toLocalDate())
				&& !date.isAfter(getLocalDateTimeFromGivenDate(toDate).toLocalDate());
	}
	
	
	public static String getStringFromTimestamp(LocalDateTime timestamp){
		return getDateStringInGivenFormat(timeStampFormat, timestamp);
	}
	
	public static String getStringFromExpiryTimestamp(LocalDateTime timestamp){
		return getDateStringInGivenFormat(expiryTimeStampFormat, timestamp);
	}
	
	public static String getStringFromSettlementTimestamp(LocalDateTime timestamp){
		return getDateStringInGivenFormat(settlementTimeStampFormat, timestamp);
	}
	
	
	public static LocalDateTime getTimestampFromString(String timeStampString){
		// Trim runs here before the parser's try block, so a null string throws
		// NullPointerException instead of returning null.
		return parseAndGetDateFromGivenStringAndFormat(timeStampString.trim(), timeStampFormat);
	}
	
	public static LocalDateTime getExpiryTimestampFromString(String timeStampString){
		return parseAndGetDateFromGivenStringAndFormat(timeStampString.trim(), expiryTimeStampFormat);
	}
	
	public static LocalDateTime getSettlementTimestampFromString(String timeStampString){
		try {
			// Parses a LocalDate and then takes its start of day, because the date-only pattern
			// cannot yield a LocalDateTime directly; unparsable text returns null, but a null
			// string still throws.
			return getSettlementDateFromString(timeStampString).atStartOfDay();
		} catch (DateTimeParseException ex) {
			return null;
		}
	}
	
	public static LocalDate getSettlementDateFromString(String timeStampString){

		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(settlementTimeStampFormat);
		
		return LocalDate.parse(timeStampString.trim(), dateFormat);
	}
	
	
	public static String convertDateTimeFromOneStringToAnotherString(
			String value, String fromFormat, String toFormat) {
		// Unparsable text yields null here, and formatting that null on the next line throws
		// NullPointerException.
		LocalDateTime dateWithTime = parseAndGetDateFromGivenStringAndFormat(value, fromFormat);		
		return convertDateTimeToString(dateWithTime, toFormat);
		
	}
	
	public static String convertDateTimeToString(LocalDateTime value, String format) {		
		return DateTimeFormatter.ofPattern(format).format(value);
		
	}
}
