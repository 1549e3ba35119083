/*
 * Extends log4j pattern parsing with two letters: 'u' gives a thread id and name column, and 'l'
 * gives a one-letter level. All other letters are handled by the base parser.
 */
package com.ralnoro.hadoop.ep.logging;

import org.apache.log4j.helpers.PatternParser;

public class EPPatternParser extends PatternParser {

	private static final char USERNAME_CHAR = 'u';
	private static final char LOG_ENTRY_LEVEL = 'l';

	public EPPatternParser(String pattern) {
		super(pattern);
	}

	protected void finalizeConverter(char c) {
		switch (c) {
		case USERNAME_CHAR:
			// Clears the buffered pattern text once the converter is added, in the same way the
			// base class does for its own letters.
			currentLiteral.setLength(0);
			addConverter(new EPThreadIDConverter());
			break;
		// This case runs before the base class sees 'l', so in this layout the letter means the
		// level initial and not the base class's meaning.
		case LOG_ENTRY_LEVEL:
			currentLiteral.setLength(0);
			addConverter(new EPLevelConverter());
			break;
		default:
			super.finalizeConverter(c);
		}

	}
}
