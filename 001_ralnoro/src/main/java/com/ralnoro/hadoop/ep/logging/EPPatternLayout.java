/*
 * Makes log4j pattern layouts use EPPatternParser, so that a layout pattern can use the custom 'u'
 * and 'l' letters.
 */
package com.ralnoro.hadoop.ep.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

public class EPPatternLayout extends PatternLayout {

	public EPPatternLayout(String pattern) {
		super(pattern);
	}

	protected PatternParser createPatternParser(String pattern) {
		return new EPPatternParser(pattern);
	}

}
