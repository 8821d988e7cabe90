/*
 * Serves imitations of Google's signing-key, OAuth token, messaging and topic endpoints, plus
 * test-only routes, from one shared in-memory state on both an HTTP and an HTTPS port. Before
 * either port opens, it writes the trust store and service account file that clients read.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Google endpoints the program calls, on 127.0.0.1: HTTP on the given port
 * (default 18080) and HTTPS on that port + 363 (18443). Usage:
 * java -cp navajo-stubs.jar stubs.GoogleStandIn [port].
 *
 * At start-up it makes, in stubs/target/google-standin: the TLS certificate of 127.0.0.1 as a trust
 * store for the program's JVM (trust.p12, password "changeit") and a service account key file
 * (service-account.json) whose token_uri is this stand-in.
 *
 * - GET /robot/v1/metadata/x509/securetoken@system.gserviceaccount.com: the certificates of the
 *   Firebase ID token signing keys, {kid: PEM}; here one key made at start-up.
 * - GET /test/idtoken?sub=&email=&name=&provider=&expiresIn=&project=: a Firebase ID token signed
 *   with that key (expiresIn seconds from now, negative for an expired one; audience and issuer of
 *   the project, when given); for tests.
 * - POST /token: an OAuth access token for a JWT assertion signed with the service account's key.
 * - POST /v1/projects/P/messages:send (Bearer token issued here): 200 for a known device token or
 *   a topic, 404 for an unknown device token.
 * - POST /iid/v1/TOKEN/rel/topics/TOPIC and /iid/v1:batchRemove (key=API key): topic membership.
 * - POST /test/device?token=: makes a device token known; GET /test/topic?name=: its members;
 *   GET /test/messages: what messages:send received.
 */
public class GoogleStandIn {

	private static final String KEY_ID = "standin-key-1";

	private final KeyPair keys;
	private final String certificatePem;
	private final KeyPair serviceAccount;
	private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
	private final List<String> messages = new CopyOnWriteArrayList<>();

	GoogleStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=securetoken stand-in");
		long now = System.currentTimeMillis();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		certificatePem = pem("CERTIFICATE", certificate.getEncoded());
		serviceAccount = generator.generateKeyPair();
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	/**
	 * The HTTPS context of 127.0.0.1, and its certificate written as the program's trust store.
	 */
	private static SSLContext tls(Path dir) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 365 * 86400000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("standin", pair.getPrivate(), password, new X509Certificate[] { certificate });
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("google-standin", certificate);
		try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
			trust.store(out, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path dir = Files.createDirectories(Path.of("stubs/target/google-standin"));
		GoogleStandIn standIn = new GoogleStandIn();
		Files.writeString(dir.resolve("service-account.json"), "{\"type\":\"service_account\",\"project_id\":\"navajo-demo\","
				+ "\"private_key_id\":\"standin-sa\",\"private_key\":\"" + pem("PRIVATE KEY", standIn.serviceAccount.getPrivate().getEncoded()).replace("\n", "\\n")
				+ "\",\"client_email\":\"push@navajo-demo.iam.gserviceaccount.com\",\"client_id\":\"1\","
				+ "\"token_uri\":\"https://127.0.0.1:" + (port + 363) + "/token\"}");
		// the files are written before the ports open, as whoever waits for the port reads them
		SSLContext tls = tls(dir);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port + 363), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/robot/v1/metadata/x509/securetoken@system.gserviceaccount.com", standIn::certificates);
			server.createContext("/test/idtoken", standIn::idToken);
			server.createContext("/token", standIn::token);
			server.createContext("/v1/projects/", standIn::send);
			server.createContext("/iid/v1", standIn::topic);
			server.createContext("/test/device", standIn::device);
			server.createContext("/test/topic", standIn::members);
			server.createContext("/test/messages", e -> reply(e, 200, "application/json", "[" + String.join(",", standIn.messages) + "]"));
			server.start();
		}
		System.out.println("Google stand-in listening on 127.0.0.1:" + port + " (http) and " + (port + 363) + " (https)");
	}

	private void token(HttpExchange exchange) throws IOException {
		String assertion = query(exchange.getRequestBody().readAllBytes()).get("assertion");
		try {
			// Only the signature is checked, so any JWT signed with the service account key gets a
			// token; Google's token endpoint also checks the assertion's audience, expiry, issuer
			// and scope.
			if (assertion == null || !SignedJWT.parse(assertion).verify(new RSASSAVerifier((RSAPublicKey) serviceAccount.getPublic()))) {
				reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
		} catch (Exception e) {
			reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = "standin-" + UUID.randomUUID();
		issuedTokens.add(token);
		System.out.println("Issued access token " + token);
		// expires_in is only reported: a token stays in issuedTokens and is accepted for as long
		// as the process runs, whereas Google rejects it after expiry.
		reply(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
	}

	private void send(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Unlike Google, this does not check the project in the path or validate the method or the
		// JSON. Only the first "token" field found is compared with the known devices, so a
		// message with no such field, as for a topic, always gets 200.
		if (authorization == null || !issuedTokens.contains(authorization.replace("Bearer ", ""))) {
			reply(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
			return;
		}
		messages.add(body);
		System.out.println("messages:send " + body.replaceAll("\\s+", " "));
		Matcher token = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		if (token.find() && !devices.contains(token.group(1))) {
			reply(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\",\"message\":\"Requested entity was not found.\"}}");
			return;
		}
		reply(exchange, 200, "application/json", "{\"name\":\"projects/navajo-demo/messages/" + messages.size() + "\"}");
	}

	private void topic(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(path + " " + body.replaceAll("\\s+", " "));
		// Only the key= prefix is required; the key value itself is never compared.
		if (exchange.getRequestHeaders().getFirst("Authorization") == null || !exchange.getRequestHeaders().getFirst("Authorization").startsWith("key=")) {
			reply(exchange, 401, "application/json", "{\"error\":\"missing key\"}");
			return;
		}
		Matcher subscribe = Pattern.compile("/iid/v1/([^/]+)/rel/topics/([^/]+)").matcher(path);
		if (subscribe.matches()) {
			topics.computeIfAbsent(subscribe.group(2), t -> ConcurrentHashMap.newKeySet()).add(subscribe.group(1));
			reply(exchange, 200, "application/json", "{}");
			return;
		}
		Matcher to = Pattern.compile("\"to\"\\s*:\\s*\"/topics/([^\"]*)\"").matcher(body);
		Matcher tokens = Pattern.compile("\"registration_tokens\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
		if (path.endsWith(":batchRemove") && to.find() && tokens.find()) {
			for (String t : tokens.group(1).split(",")) {
				topics.getOrDefault(to.group(1), Set.of()).remove(t.trim().replace("\"", ""));
			}
			// One empty result is sent whatever the number of tokens, whereas Google's batchRemove
			// gives one result per token.
			reply(exchange, 200, "application/json", "{\"results\":[{}]}");
			return;
		}
		reply(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
	}

	private void device(HttpExchange exchange) throws IOException {
		devices.add(query(exchange).get("token"));
		reply(exchange, 200, "text/plain", "known");
	}

	private void members(HttpExchange exchange) throws IOException {
		reply(exchange, 200, "application/json", "[" + String.join(",", topics.getOrDefault(query(exchange).get("name"), Set.of()).stream()
				.map(t -> "\"" + t + "\"").toList()) + "]");
	}

	private void certificates(HttpExchange exchange) throws IOException {
		String escaped = certificatePem.replace("\n", "\\n");
		// Only the one start-up key is listed and no Cache-Control header is sent, whereas Google
		// rotates several keys and sets a max-age by which clients cache them.
		reply(exchange, 200, "application/json", "{\"" + KEY_ID + "\":\"" + escaped + "\"}");
	}

	private void idToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		long now = System.currentTimeMillis();
		long expiresIn = Long.parseLong(query.getOrDefault("expiresIn", "3600"));
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(query.getOrDefault("sub", "user-1"))
				.claim("email", query.get("email")).claim("name", query.get("name"))
				.claim("firebase", Map.of("sign_in_provider", query.getOrDefault("provider", "password")))
				.audience(query.get("project")).issuer(query.containsKey("project") ? "https://securetoken.google.com/" + query.get("project") : null)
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
		String raw = exchange.getRequestURI().getRawQuery();
		return query(raw == null ? new byte[0] : raw.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(byte[] form) {
		Map<String, String> result = new HashMap<>();
		String raw = new String(form, StandardCharsets.UTF_8);
		if (!raw.isEmpty()) {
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
