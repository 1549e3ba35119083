/*
 * Extends PrivilegedExceptionAction with a second entry point, runWithoutCredentials, that also
 * returns an Object.
 */
package com.ralnoro.hadoop.ep.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface EPPrivilegedExceptionAction extends
		PrivilegedExceptionAction<Object> {
	Object runWithoutCredentials() throws Exception, PrivilegedActionException;
}
