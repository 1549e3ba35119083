/*
 * Turns a log event's level into its first letter; for example, WARN becomes "W" and ERROR becomes
 * "E".
 */
package com.ralnoro.hadoop.ep.logging;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class EPLevelConverter extends PatternConverter {
	protected String convert(LoggingEvent event) {
		String levelCode = event.getLevel().toString().substring(0, 1);
		return levelCode;
	}

}
