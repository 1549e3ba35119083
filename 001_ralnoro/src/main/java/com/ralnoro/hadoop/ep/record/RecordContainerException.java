/*
 * Checked exception, an IOException subclass, that the record setters throw, usually with the name
 * of a message text file, when an index or value is rejected.
 */
package com.ralnoro.hadoop.ep.record;

import java.io.IOException;

public class RecordContainerException extends IOException{

	private static final long serialVersionUID = -772893769605789142L;

	public RecordContainerException() {
		super();
	}
	
	public RecordContainerException(String message){
		super(message);
	}


	public RecordContainerException(Throwable cause) {
		super(cause);
	}

	public RecordContainerException(String message, Throwable cause) {
		super(message, cause);
	}


}
