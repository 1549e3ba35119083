/*
 * Base class for privileged actions: both run and runWithoutCredentials call the subclass's
 * runAction, so callers get the same result either way.
 */
package com.ralnoro.hadoop.ep.security;

import java.security.PrivilegedActionException;

import javax.security.auth.Subject;

public abstract class AbstractEPCodePrivilegedAction implements EPPrivilegedExceptionAction {
	
	public Subject userSubject;
	public PrivilegedActionType actionType;

	@Override
	public Object run() throws PrivilegedActionException {
		return runAction();
	}
	
	@Override
	public Object runWithoutCredentials() throws PrivilegedActionException {
		return runAction();
	}
	
	public abstract Object runAction() throws PrivilegedActionException;

}
