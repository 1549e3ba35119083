package com.ralnoro.hadoop.ep;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.apache.hadoop.io.Text;

/**
 * The NativeTextBuffer class is a subclass of Text whose set and append
 * methods write the bytes directly into a native buffer.
 * 
 */
public class NativeTextBuffer extends Text 
{ 

	private final NativeBuffer nativeBuffer;

	  
	/**
	 * Allocate a NativeTextBuffer
	 * 
	 * @param natBuffer - native buffer receiving the bytes
	 */
	public NativeTextBuffer(NativeBuffer natBuffer) 
	{
		super();
		this.nativeBuffer = natBuffer;
	}
	  
	
	/**
	 * Set the string representation of the buffer
	 * 
	 * @param string - value of string in the buffer
	 */
	@Override
	public void set(String string) 
	{
	    try 
	    {
	    	// Text.encode replaces unmappable characters when its flag is true, and the array is
	    	// valid only up to limit().
	    	ByteBuffer bb = encode(string, true);
	    	this.nativeBuffer.append(bb.array(), 0, bb.limit());
	    }
	    catch (CharacterCodingException e) 
	    {
	    	throw new RuntimeException(e.getMessage(), e);
	    }
	}

	
	/**
	 * Set the value of the string representation of the buffer
	 * 
	 * @param bytes - array of bytes containing the values in the buffer
	 */
	public void set(byte [] bytes) 
	{
		// Every set method appends to the native buffer rather than replacing its contents.
		this.nativeBuffer.append(bytes, 0, bytes.length);
	}

	
	/**
	 * Set the value of another Text objects
	 * 
	 * @param text - text object whose bytes are appended to the native buffer 
	 */
	public void set(Text text) 
	{
		byte[] bytes = text.getBytes();
		this.nativeBuffer.append(bytes, 0, text.getLength());
	}

	
	/**
	 * Set the value of the byte array  
	 * 
	 * @param bytes - src Bytes to be added to the native buffer 
	 * @param start - first element in the array
	 * @param len - number of elements to append
	 */
	@Override
	public void set(byte[] bytes, int start, int len) 
	{
		this.nativeBuffer.append(bytes, start, len);
	}
	 

	/**
	 * A no-op, so the native buffer is never reset through this object.
	 */
	public void clear()
	{
	}

	  /**
	   * Append the contents of the byte array - called by discreet collection writers
	   *
	   * @param src - Bytes to be added to the native buffer 
	   * @param off - src offset
	   * @param len - number of elements to append
	   */
	  @Override
	  public void append(byte [] src, int off, int len) 
	  {
		  this.nativeBuffer.append(src, off, len);
	  }
}
