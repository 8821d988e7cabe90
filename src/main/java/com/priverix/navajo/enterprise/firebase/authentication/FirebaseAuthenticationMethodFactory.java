/*
 * Creates a Firebase authentication method per request header, all sharing one validator that the
 * factory starts in activate and stops in deactivate.
 */
package com.priverix.navajo.enterprise.firebase.authentication;

import java.util.Map;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.authentication.api.AuthenticationMethodFactory;

public class FirebaseAuthenticationMethodFactory implements AuthenticationMethodFactory {
	
	public static final String FIREBASE_IDENTIFIER = "Firebase";

	private FirebaseAuthSignatureValidator validator;

	/**
	 * Starts the one validator every method of this factory checks signatures with; the setting
	 * certificatesUrl, when present, replaces Google's certificate address.
	 */
	public void activate(Map<String, Object> settings) {
		String certificatesUrl = (String) settings.get("certificatesUrl");
		validator = certificatesUrl == null ? new FirebaseAuthSignatureValidator() : new FirebaseAuthSignatureValidator(certificatesUrl);
	}

	public void deactivate() {
		validator.stop();
	}

	@Override
	public String getIdentifier() {
		return FIREBASE_IDENTIFIER;
	}

	@Override
	public AuthenticationMethod createAuthenticationMethod(String header) {
		
		// Everything after the first space: "Bearer abc" gives "abc"; with no space, indexOf is -1
		// and the whole header is kept.
		String firebaseTokenString = header.substring(header.indexOf(' ') + 1);
		
		// Methods created before activate receive a null validator.
		return new FirebaseAuthenticationMethod(firebaseTokenString, validator);
		
	}

}
