/*
 * Keeps a refreshed set of signing certificates and checks RS256 JWT signatures against them. The
 * constructor starts a low-priority thread that fetches the certificate JSON from the configured
 * URL. While a fetch fails, the thread retries every 5 seconds; after a success it sleeps an hour
 * and fetches again, until stop() ends the loop. validate looks up the token's key id in the
 * latest certificate object, turns that certificate into an RSA key cached in knownKeys, and
 * verifies the signature. validate reads certificates and knownKeys under the sync lock, and each
 * fetch replaces both under the same lock.
 */
package com.priverix.navajo.enterprise.firebase.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAuthSignatureValidator {

	private final static Logger logger = LoggerFactory.getLogger(FirebaseAuthSignatureValidator.class);
	private final static String FIREBASE_PUBLIC_KEY_URL = "https://www.googleapis.com/robot/v1/metadata/x509/securetoken@system.gserviceaccount.com";
	private final static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private final static long RUN_INTERVAL = 60 * 60 * 1000;

	private Object sync = new Object();
	private boolean shouldRun = false;
	private JsonNode certificates;
	private Thread myThread;
	/**
	 * Cache keyed by the certificate text rather than the key id, so each certificate is parsed
	 * once per refresh.
	 */
	private Map<String,RSAKey> knownKeys = new HashMap<>();
	private final String certificatesUrl;

	public FirebaseAuthSignatureValidator() {
		this(FIREBASE_PUBLIC_KEY_URL);
	}

	/**
	 * Fetches the signing certificates from the given URL instead of Google's.
	 */
	public FirebaseAuthSignatureValidator(String certificatesUrl) {
		this.certificatesUrl = certificatesUrl;
		shouldRun = true;
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mainRun();
			}
		});
		myThread.setPriority(Thread.MIN_PRIORITY);
		myThread.start();
	}


	private void mainRun() {
		while(shouldRun) {
			// the lock is only taken to put the certificates in place, so a validate call waits
			// for no fetch or retry
			getCertificates();
			// getCertificates stores null after any failed fetch, so this loop repeats until a
			// fetch succeeds; an interrupt during the 5 second wait stops the thread.
			while(certificates == null) {
				logger.warn("Unable to retrieve certificates - trying again");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					shouldRun = false;
					break;
				}
				getCertificates();
			}
			if(!shouldRun) {
				break;
			}
			try {
				Thread.sleep(RUN_INTERVAL);
			} catch (InterruptedException e) {
				shouldRun = false;
			}
		}
	}

	public void validate(SignedJWT jwtToken) throws JOSEException {

		try {
			// Any algorithm other than RS256 is rejected before any key lookup.
			if(!jwtToken.getHeader().getAlgorithm().equals(JWSAlgorithm.RS256)) {
				throw new JOSEException("Invalid algorithm");
			}
			String kid = jwtToken.getHeader().getKeyID();

			synchronized (sync) {
				// An unknown kid gives null and is rejected below; before the first successful
				// fetch certificates is null, and the resulting exception reaches the Throwable
				// branch as "Error in validating signature".
				JsonNode jsonNode = certificates.get(kid);

				if(jsonNode == null) {
					throw new JOSEException("Invalid signature");
				}
				String gKey = jsonNode.asText();

				if(!knownKeys.containsKey(gKey)) {
					X509Certificate cert = X509CertUtils.parse(jsonNode.textValue());
					if(cert == null) {
						throw new JOSEException("Invalid cert");
					}
					RSAKey rsaJWK = RSAKey.parse(cert);
					knownKeys.put(gKey, rsaJWK);
				}
				JWSVerifier verifier = new RSASSAVerifier(knownKeys.get(gKey));

				boolean valid = jwtToken.verify(verifier);
				if(!valid) {
					throw new JOSEException("Invalid signature");
				}

			}

		} catch (JOSEException e) {
			// Errors already in JOSE form pass through unchanged; every other error is logged and
			// wrapped, so callers only ever see JOSEException.
			throw e;
		} catch (Throwable t) {
			logger.error("Unexpected error in validating token!", t);
			throw new JOSEException("Error in validating signature");
		}


	}

	public void stop() {
		shouldRun = false;
		// The interrupt wakes the thread from either sleep, so it exits at once instead of after
		// the hour.
		myThread.interrupt();
	}

	private void getCertificates() {
		JsonNode fetched = null;
		try {
			URL url = new URL(certificatesUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setReadTimeout(10000);
			con.setConnectTimeout(5000);
			con.setRequestMethod("GET");

			int responseCode = con.getResponseCode();
			// A 304 body is parsed the same as a 200; other codes are logged and leave fetched
			// null.
			if(responseCode != 200 && responseCode != 304) {
				logger.warn("Got response code {}",responseCode);
			} else {
				fetched = objectMapper.readTree(con.getInputStream());
			}

		} catch (MalformedURLException e) {
			logger.error("Error on retrieving certificates: ",e);
		} catch (IOException e) {
			logger.error("Error on retrieving certificates: ",e);
		}
		// A failed fetch still replaces the certificates with null, so validate rejects every
		// token until the next success.
		synchronized (sync) {
			certificates = fetched;
			knownKeys.clear();
		}
	}
}
