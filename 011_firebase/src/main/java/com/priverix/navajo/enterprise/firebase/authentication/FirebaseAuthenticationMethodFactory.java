package com.priverix.navajo.enterprise.firebase.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.authentication.api.AuthenticationMethodFactory;

public class FirebaseAuthenticationMethodFactory implements AuthenticationMethodFactory {
	
	public static final String FIREBASE_IDENTIFIER = "Firebase";

	@Override
	public String getIdentifier() {
		return FIREBASE_IDENTIFIER;
	}

	@Override
	public AuthenticationMethod createAuthenticationMethod(String header) {
		
		String firebaseTokenString = header.substring(header.indexOf(' ') + 1);
		
		return new FirebaseAuthenticationMethod(firebaseTokenString);
		
	}

}
