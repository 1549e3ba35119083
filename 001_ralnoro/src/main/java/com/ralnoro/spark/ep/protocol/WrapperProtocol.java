package com.ralnoro.spark.ep.protocol;

/**
 * The WrapperProtocol is a special protocol that encapsulates another
 * protocol instance.
 * 
 *
 */
public class WrapperProtocol extends Protocol {
	

	private static final long serialVersionUID = 15000L;
	/**
	 * The inner protocol is serialized with its wrapper, so its class also has to pass the
	 * reader's allow-list.
	 */
	private Protocol innerProtocol;

	/**
	 * Returns the inner encapsulated protocol
	 * @return inner protocol
	 */
	public Protocol getInnerProtocol() {
		return innerProtocol;
	}
	
	/**
	 * Sets the inner encapsulated protocol
	 * @param innerProtocol Inner protocol
	 */
	public void setInnerProtocol(Protocol innerProtocol) {
		this.innerProtocol = innerProtocol;
	}
}
