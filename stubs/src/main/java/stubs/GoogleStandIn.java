package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Google endpoints the program calls, on 127.0.0.1 (HTTP). Usage:
 * java -cp navajo-stubs.jar stubs.GoogleStandIn [port] (default 18080).
 *
 * - GET /robot/v1/metadata/x509/securetoken@system.gserviceaccount.com: the certificates of the
 *   Firebase ID token signing keys, {kid: PEM}; here one key made at start-up.
 * - GET /test/idtoken?sub=&email=&name=&provider=&expiresIn=: a Firebase ID token signed with
 *   that key (expiresIn seconds from now, negative for an expired one); for tests.
 */
public class GoogleStandIn {

	private static final String KEY_ID = "standin-key-1";

	private final KeyPair keys;
	private final String certificatePem;

	GoogleStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=securetoken stand-in");
		long now = System.currentTimeMillis();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		certificatePem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		GoogleStandIn standIn = new GoogleStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/robot/v1/metadata/x509/securetoken@system.gserviceaccount.com", standIn::certificates);
		server.createContext("/test/idtoken", standIn::idToken);
		server.start();
		System.out.println("Google stand-in listening on 127.0.0.1:" + port);
	}

	private void certificates(HttpExchange exchange) throws IOException {
		String escaped = certificatePem.replace("\n", "\\n");
		reply(exchange, 200, "application/json", "{\"" + KEY_ID + "\":\"" + escaped + "\"}");
	}

	private void idToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		long now = System.currentTimeMillis();
		long expiresIn = Long.parseLong(query.getOrDefault("expiresIn", "3600"));
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(query.getOrDefault("sub", "user-1"))
				.claim("email", query.get("email")).claim("name", query.get("name"))
				.claim("firebase", Map.of("sign_in_provider", query.getOrDefault("provider", "password")))
				.issueTime(new Date(now - 60000)).expirationTime(new Date(now + expiresIn * 1000)).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(KEY_ID).build(), claims);
		try {
			jwt.sign(new RSASSASigner(keys.getPrivate()));
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", e.toString());
			return;
		}
		System.out.println("Issued ID token for " + claims.getSubject() + " expiring " + claims.getExpirationTime());
		reply(exchange, 200, "text/plain", jwt.serialize());
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
