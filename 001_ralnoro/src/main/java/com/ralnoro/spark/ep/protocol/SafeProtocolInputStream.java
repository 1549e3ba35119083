/*
 * Limits Java deserialization to a fixed set of classes. Each class descriptor in the stream is
 * resolved as usual and then checked before its object is built; any other class stops reading
 * with a SecurityException. Allowed are the listed classes, Number subclasses from the JDK, and
 * arrays of allowed element types.
 */
package com.ralnoro.spark.ep.protocol;

import com.ralnoro.hadoop.ep.client.ScalaMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Safe protocol input stream prevents the deserialization of unauthorized 
 * classes.
 * 
 * This class is required to prevent the client to send 
 * an arbitrary serialized Java class to the server
 *
 */
public class SafeProtocolInputStream extends ObjectInputStream {

	/**
	 * Matched by exact class, so a subclass of a listed class is rejected unless it is listed
	 * itself.
	 */
	private static final List<Class<?>> authorizedClasses = new ArrayList<Class<?>>(11);
	
	static {
		authorizedClasses.add(TaskTerminationRequest.class);
		authorizedClasses.add(TaskTerminationResponse.class);
		authorizedClasses.add(ExecutionRequest.class);
		authorizedClasses.add(ExecutionResponse.class);
		authorizedClasses.add(Handshake.class);
		authorizedClasses.add(Protocol.class);
		authorizedClasses.add(ScalaMode.class);
		authorizedClasses.add(SparkEvent.class);
		authorizedClasses.add(SparkEventType.class);
		authorizedClasses.add(Enum.class);
		authorizedClasses.add(Vector.class);
		authorizedClasses.add(MediationHandshake.class);
	
	}
	
	public SafeProtocolInputStream(InputStream in) throws IOException {
		super(in);
		enableResolveObject(true);
		
	}
	
	@Override
	protected Object resolveObject(Object obj) throws IOException {
		 return super.resolveObject(obj);
	}

	
	@Override
	protected Class<?> resolveClass(ObjectStreamClass objectClass) throws IOException, ClassNotFoundException {
			
			// The class is loaded before the check, so a class that cannot be found throws
			// ClassNotFoundException instead.
			Class<?> clazz = super.resolveClass(objectClass);
			
			if(clazz.getName().equals("[B") || isAuthorized(clazz)) {
				return clazz;
			} else {
				throw new SecurityException("Security violation. Unauthorized protocol: "+clazz.getName());
			}
	
	}

	private static boolean isAuthorized(Class<?> clazz) {
		// Arrays are judged by element type, recursing through nesting: String[][] passes via
		// String[] to String.
		if (clazz.isArray()) {
			Class<?> component = clazz.getComponentType();
			return component.isPrimitive() || component == Object.class
					|| component == String.class || isAuthorized(component);
		}
		// A null class loader means the bootstrap loader, so Integer or Long pass, but a Number
		// subclass from application code does not.
		return (Number.class.isAssignableFrom(clazz) && clazz.getClassLoader() == null)
				|| authorizedClasses.contains(clazz);
	}

}
