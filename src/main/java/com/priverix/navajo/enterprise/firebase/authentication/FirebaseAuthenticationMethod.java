/*
 * Authenticates one request from a Firebase ID token string. getFirebaseToken parses the token and
 * has the validator check its signature. It then checks the token's time window and that it was
 * issued for the project of the tenant's FirebaseResource. process copies the email (or a fixed
 * name), subject, name and sign-in provider onto the Access. A validator must be in place before
 * process runs, set either by the two-argument constructor or by activate; deactivate stops it.
 */
package com.priverix.navajo.enterprise.firebase.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.enterprise.firebase.resource.FirebaseResource;
import com.priverix.navajo.enterprise.firebase.resource.FirebaseResourceRegistry;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AuthenticationException;
import com.priverix.navajo.script.api.AuthorizationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAuthenticationMethod implements AuthenticationMethod {

	private final static Logger logger = LoggerFactory.getLogger(FirebaseAuthenticationMethod.class);
	private String firebaseTokenString;
	/**
	 * Given by the two-argument constructor, where the factory passes one shared instance;
	 * activate replaces it with a new instance.
	 */
	private FirebaseAuthSignatureValidator validator;


	public void activate() {
		validator = new FirebaseAuthSignatureValidator();
	}

	public void deactivate() {
		validator.stop();
	}

	public FirebaseAuthenticationMethod(String firebaseTokenString) {
		this.firebaseTokenString = firebaseTokenString;
	}

	public FirebaseAuthenticationMethod(String firebaseTokenString, FirebaseAuthSignatureValidator validator) {
		this.firebaseTokenString = firebaseTokenString;
		this.validator = validator;
	}

	@Override
	public void process(Access access) throws AuthorizationException, AuthenticationException {

		// Null stands for any failed check; the reason is logged in getFirebaseToken, and the
		// caller only sees "Invalid token".
		SignedJWT signedJWT = getFirebaseToken(access.getTenant());
		if(signedJWT == null) {
			throw new AuthenticationException("Invalid token");
		}

		try {
			// Without an email claim the username falls back to "FirebaseUser".
			if (signedJWT.getJWTClaimsSet().getStringClaim("email") != null) {
				access.setUsername(signedJWT.getJWTClaimsSet().getStringClaim("email"));
			} else {
				access.setUsername("FirebaseUser");
			}

			access.getAttributes().put("FirebaseUserId", signedJWT.getJWTClaimsSet().getSubject());
			access.getAttributes().put("FirebaseName", signedJWT.getJWTClaimsSet().getClaim("name"));

			// The sign-in provider sits inside the nested "firebase" claim object.
			JSONObject claim = (JSONObject) signedJWT.getJWTClaimsSet().getClaim("firebase");


			access.getAttributes().put("FirebaseSignInProvider", claim.getAsString("sign_in_provider"));

		} catch (ParseException e) {
			// An unreadable claim set is reported as an authorization failure, not an
			// authentication failure.
			logger.error("Error on retrieving claims!", e);
			throw new AuthorizationException("Not authorized");
		}



	}

	/**
	 * The token when its signature is valid, it is valid now, and it was issued for the Firebase
	 * project of the tenant's resource; else null.
	 */
	private SignedJWT getFirebaseToken(String tenant) {

		try {
			SignedJWT jwtToken = SignedJWT.parse(firebaseTokenString);

			// The signature is checked before any claim is read; a failure throws JOSEException,
			// handled below by returning null.
			validator.validate(jwtToken);

			Date now = new Date();

			// after is strict, so with exp at 10:00 a request at exactly 10:00 still passes and
			// one at 10:01 returns null.
			if(now.after(jwtToken.getJWTClaimsSet().getExpirationTime())) {
				logger.info("Token for {} is expired!", jwtToken.getJWTClaimsSet().getClaim("sub"));
				return null;
			}

			if(now.before(jwtToken.getJWTClaimsSet().getIssueTime())) {
				logger.info("Token for {} is not valid yet! Issuetime {} now is {}",jwtToken.getJWTClaimsSet().getClaim("sub"),jwtToken.getJWTClaimsSet().getIssueTime(),now);
				return null;
			}

			FirebaseResource resource = FirebaseResourceRegistry.getInstance().getFirebaseResource(tenant);
			// A tenant with no registered resource, or with no project set, rejects every token.
			String project = resource == null ? null : resource.getProject();
			// For project "demo", the audience must contain "demo" and the issuer must be the
			// secure-token prefix followed by "demo".
			if(project == null || !jwtToken.getJWTClaimsSet().getAudience().contains(project)
					|| !("https://securetoken.google.com/" + project).equals(jwtToken.getJWTClaimsSet().getIssuer())) {
				logger.info("Token for {} is not of project {} of tenant {}", jwtToken.getJWTClaimsSet().getClaim("sub"), project, tenant);
				return null;
			}

			return jwtToken;

		} catch (ParseException e) {
			logger.error("Parse exception on token",e);
			//something wrong with token
			return null;
		} catch (JOSEException e) {
			logger.error("Invalid signature on token!",e);
			return null;
		}
	}

}
