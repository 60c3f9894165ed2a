/*
 * Checks that a user type matches the owner type recorded in an authentication, and logs a warning
 * with both types when they differ.
 */
package com.naver.kaleido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthValidator {
	private static Logger logger = LoggerFactory.getLogger(AuthValidator.class);

	public static boolean checkAuthType(UserType userType, Authentication authentication) {
		if (userType.equals(authentication.getOwnerType())) {
			return true;
		} else {
			logger.warn("the user type and the authentication's owner type are not same. user type:{}, authentication's owner type:{}", userType, authentication.getOwnerType());
			return false;
		}
	}

}
