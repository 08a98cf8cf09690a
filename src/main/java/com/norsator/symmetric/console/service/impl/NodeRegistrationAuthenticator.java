/*
 * Decides whether a node registration may go ahead by checking the supplied credentials against a
 * console user who holds write access to the Allow/Reject Registration privilege.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationAuthenticator;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

public class NodeRegistrationAuthenticator implements IBuiltInExtensionPoint, INodeRegistrationAuthenticator, ISymmetricEngineAware {
	
	/**
	 * Set by setSymmetricEngine, which must run before authenticate.
	 */
	protected ISymmetricEngine engine;
	
	@Override
	public boolean authenticate(String userId, String password) {
		IConsoleUserService userService = engine.getExtensionService().getExtensionPoint(
				IConsoleUserService.class);
		ConsoleUser user = null;
		if (userId != null) {
			user = userService.findConsoleUser(userId);
		}
		// A null id, an unknown user or a user without that privilege is refused before any
		// password check.
		if (user != null && user.hasPrivilegeWrite("Allow/Reject Registration")) {
			IConsoleUserAuthentication userAuth = userService.getConsoleUserAuthentication(user);
			if (userAuth != null) {
				IConsoleUserAuthentication.AuthenticationStatus status = userAuth.authenticate(userId, password, engine);
				// Only VALID passes. EXPIRED, RESET_REQUIRED and every other status refuse the
				// registration, even when the password matched.
				return (IConsoleUserAuthentication.AuthenticationStatus.VALID.equals(status));
			}
		}
		return false;
	}

	@Override
	public void setSymmetricEngine(ISymmetricEngine engine) {
		this.engine = engine;
	}

}
