/*
 * Produces a log column made of a thread id, a space, and the event's thread name.
 */
package com.ralnoro.hadoop.ep.logging;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class EPThreadIDConverter extends PatternConverter {
	protected String convert(LoggingEvent event) {
		// The thread name comes from the event, but the numeric id is read from the thread that is
		// running the conversion. Both are shaped to width 8 by MapperUtil helpers.
		String threadName = MapperUtil.fillTailWith(' ', event.getThreadName(), 8);
		String threadID = MapperUtil.fillHeadWith('0', Long.toString(Thread.currentThread().getId()), 8);
		return threadID + " " + threadName;
	}
}
