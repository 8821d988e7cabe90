/*
 * Sends Firebase Cloud Messaging pushes and manages topic subscriptions for a script, where each
 * boolean setter is an action that runs at once with the values set before it. load fills the
 * tenant's endpoints, project, keystore path and API key from the resource registry, so it must
 * run before any action. setDoSend parses pushMessage, adds a device token, topic or condition,
 * and hands the body to sendNotification, which retries through attemptSendNotification and the
 * shared post. TokenRetriever supplies OAuth access tokens from a static cache keyed by keystore
 * path, while topic subscribe and unsubscribe go to the instance-ID endpoint with the API key
 * instead. Tokens that FCM reports as unknown collect in unregisteredPushIds for the caller to
 * read.
 */
package com.priverix.navajo.enterprise.firebase.adapters;

import com.priverix.navajo.enterprise.firebase.resource.FirebaseResource;
import com.priverix.navajo.enterprise.firebase.resource.FirebaseResourceRegistry;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.Access.Status;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;
import com.priverix.navajo.server.impl.NavajoConfigComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAdapter implements Mappable {

    private final static Logger logger = LoggerFactory.getLogger(FirebaseAdapter.class);
    /**
     * These defaults hold until load replaces them with the tenant's URLs; baseUrl is a format
     * pattern that receives the project name.
     */
    private String baseUrl = FirebaseResource.DEFAULT_FCM_URL;
    private String iidUrl = FirebaseResource.DEFAULT_IID_URL;

    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * keystorePath and project are changed in place by the 403 fallback, so later sends from this
     * instance also target the legacy project.
     */
    public String keystorePath;
    public String project;
    public String legacyProject;
    private String serviceAccountPrefix = null;

    /**
     * The default is not JSON, so setDoSend fails at parsing unless a message is set first.
     */
    private String pushMessage = "empty";
    private String deviceIdList = null;
    private String topic = null;
    private String topicCondition = null;

    private List<String> pushIds = null;
    /**
     * Grows with each 404 across all sends on this instance and nothing here clears it, so the
     * same token can appear more than once.
     */
    private List<Object> unregisteredPushIds = new ArrayList<>();

    // used for topics
    private String apiKey = null;

    /**
     * Subscribes only the first push id to the topic; the boolean is ignored and only triggers the
     * call. Missing topic, ids or key raise AccessException before any network call, while IO
     * failures, including an error status whose input stream throws, are only logged.
     */
    public void setSubscribeToTopic(boolean b) throws AccessException {

        if (topic == null || topic.trim().equals("")) {
            throw new AccessException(Status.ServerError, "Missing topic");
        }

        if (pushIds == null || pushIds.isEmpty()) {
            throw new AccessException(Status.ServerError, "Missing pushIds");
        }

        if (apiKey == null || apiKey.trim().equals("")) {
            throw new AccessException(Status.ServerError, "Missing apiKey");
        }

        String pushId = pushIds.iterator().next();

        try {
            // The URL has the form iidUrl/token/rel/topics/topic; the empty body matching
            // Content-Length 0 is produced by opening and closing the output stream.
            URL url = new URL(iidUrl + "/" + pushId + "/rel/topics/" + topic);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "key=" + apiKey);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Content-Length", "0");

            OutputStream os = con.getOutputStream();
            os.close();

            con.connect();

            int status = con.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            con.disconnect();

            logger.info("Sent subscribeToTopicRequest. Topic {} regid: {} code {} response {}", topic, pushId, status, content);

        } catch (IOException e) {
            logger.error("Exception on sending subscribeToTopicRequest. Topic {} regid: {}", topic, pushId, e);
        }
    }

    /**
     * Removes all pushIds from the topic in one batchRemove request, with a body such as
     * {"to":"/topics/news","registration_tokens":["a","b"]}. Validation and log-only error
     * handling match subscribing.
     */
    public void setUnsubscribeTopic(boolean b) throws AccessException {
        if (topic == null || topic.trim().equals("")) {
            throw new AccessException(Status.ServerError, "Missing topic");
        }

        if (pushIds == null || pushIds.isEmpty()) {
            throw new AccessException(Status.ServerError, "Missing pushIds");
        }

        if (apiKey == null || apiKey.trim().equals("")) {
            throw new AccessException(Status.ServerError, "Missing apiKey");
        }

        ObjectNode rootNode = objectMapper.createObjectNode();
        rootNode.put("to", ("/topics/" + topic));

        ArrayNode array = objectMapper.valueToTree(pushIds);
        rootNode.set("registration_tokens", array);

        try {
            URL url = new URL(iidUrl + ":batchRemove");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Authorization", "key=" + apiKey);

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            OutputStream os = con.getOutputStream();
            objectMapper.writer().withDefaultPrettyPrinter().writeValue(os, rootNode);
            os.close();

            int status = con.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            con.disconnect();

            logger.info("Sent unsubscribeToTopicRequest. Topic {} regid: {} code {} response {}", topic, pushIds, status, content);

        } catch (IOException e) {
            logger.error("Exception on sending unsubscribeToTopicRequest. Topic {} regid: {}", topic, pushIds, e);
        }
    }

    /**
     * Precedence is deviceIdList, then topic, then topicCondition; only the first non-null one is
     * used, and none of them gives an AccessException.
     */
    public void setDoSend(boolean b) throws AccessException, MappableException {

        JsonNode pushMessageJson;
        try {
            pushMessageJson = objectMapper.readTree(pushMessage);
        } catch (IOException e) {
            throw new AccessException(Status.ServerError, "failed to parse pushMessage ", e);
        }

        ObjectNode rootNode = objectMapper.createObjectNode();
        // The message under rootNode is the same node as pushMessageJson, so each put below edits
        // it in place.
        rootNode.set("message", pushMessageJson);

        if (deviceIdList != null) {
            // Each comma-separated id gets its own request with the token field overwritten; for
            // "a,,b" the empty middle entry is logged and skipped while a and b are sent in turn.
            for (String deviceId : deviceIdList.split(",")) {
                if (deviceId.equals("")) {
                    logger.warn("Error trying to send without devices set");
                } else {
                    ((ObjectNode)rootNode.get("message")).put("token", deviceId);
                    sendNotification(pushMessageJson, rootNode);
                }
            }
        } else if (topic != null) {
            ((ObjectNode)rootNode.get("message")).put("topic", topic);
            sendNotification(pushMessageJson, rootNode);
        } else if (topicCondition != null) {
            ((ObjectNode)rootNode.get("message")).put("condition", topicCondition);
            sendNotification(pushMessageJson, rootNode);
        } else {
            logger.warn("Incorrect use of FirebaseAdapter - set deviceIdList, topic or condition before sending!");
            throw new AccessException(Status.ServerError, "No notification type specified!");
        }
    }

    /**
     * Sorts one response: 404 records the message's token as unregistered, 403 switches to the
     * legacy project and throws so the caller retries, and other non-200 codes are logged without
     * a retry.
     */
    private void attemptSendNotification(URL url, ObjectNode content, String token) throws Exception {
        FirebaseResource.FcmResponse response = post(url, content, token);
        if (response.statusCode == 404) {
            logger.info("Firebase push, not registered: {}", content);
            String pushId = ((ObjectNode)content.get("message")).get("token").asText();
            unregisteredPushIds.add(pushId);
        } else if (response.statusCode == 403) {
            // Probably legacy. Reset project and try again...
            if (project.equals(legacyProject)) {
                logger.warn("Firebase push err: {}, {}, {}", response.statusCode, response.body, pushMessage);
            } else {
                keystorePath = keystorePath.replaceAll(project, legacyProject);
                project = legacyProject;
                throw new Exception("Got a 403, trying legacy");
            }
        } else if (response.statusCode != 200) {
            logger.warn("Firebase push err: {}, {}, {}", response.statusCode, response.body, pushMessage);
        } else {
            logger.debug("Firebase push: {}, {}, {}", response.statusCode, response.body, pushMessage);
        }
    }

    /**
     * One POST of a message to FCM with an access token: its status code and body. Shared with
     * the resource's sends.
     */
    public static FirebaseResource.FcmResponse post(URL url, ObjectNode content, String token) throws IOException {
        // The cast means only HTTPS URLs work; any other kind fails with ClassCastException.
        // Statuses of 400 and up are read from the error stream, which may be null and then gives
        // an empty body.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestMethod("POST");

        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json; UTF-8");

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        try (OutputStream out = connection.getOutputStream()){
            objectMapper.writer().withDefaultPrettyPrinter().writeValue(out, content);
        }
        int status = connection.getResponseCode();
        InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = answer == null ? "" : new String(answer.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return new FirebaseResource.FcmResponse(status, body);
    }

    /**
     * Makes at most three attempts: any exception from token retrieval or posting, including the
     * deliberate 403 one, counts as a failure, and the third failure becomes an AccessException.
     */
    private void sendNotification(JsonNode pushMessageJson, ObjectNode content) throws MappableException, AccessException {

        URL url = null;
        int numOfAttempts = 0;
        while (numOfAttempts <= 3) {
            try {
                // The URL is rebuilt on each attempt so that a project switched by a 403 takes
                // effect on the retry.
                url = new URL(String.format(baseUrl, project));
            } catch (MalformedURLException e) {
                throw new AccessException(Status.ServerError, "failed to construct url for project: " + project, e);
            }

            try {
                numOfAttempts++;

                // Fetched on each attempt with the current keystorePath; the cached token is
                // reused unless it is within a minute of expiry.
                String token = TokenRetriever.getAccessToken(serviceAccountPrefix, keystorePath);
                attemptSendNotification(url, content, token);
                break;
            } catch (Exception e) {
                if (numOfAttempts == 3) {
                    logger.error("Firebase fcm exception. Firebase FCM failed after 3 attempts. Push msg: {}", pushMessage, e);
                    throw new AccessException(Status.ServerError, "Firebase FCM failed after 3 attempts.", e);
                } else {
                    logger.warn("SendNotification attempt {} failed. Firebase fcm exception handled. Push msg: {} \n Retrying.", numOfAttempts, pushMessage, e);
                }
            }
        }
    }

    @Override
    public void load(Access access) throws MappableException, AccessException {
        // Overwrites the field defaults with the tenant's settings; legacyProject and
        // serviceAccountPrefix are not among them.
        FirebaseResource firebaseResource = FirebaseResourceRegistry.getInstance().getFirebaseResource(access.getTenant());
        this.apiKey = firebaseResource.getApiKey();
        this.keystorePath = firebaseResource.getKeystorePath();
        this.project = firebaseResource.getProject();
        this.baseUrl = firebaseResource.getFcmUrl();
        this.iidUrl = firebaseResource.getIidUrl();
    }

    @Override
    public void store() throws MappableException, AccessException {

    }

    @Override
    public void kill() {

    }

    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }

    public void setDeviceIdList(String deviceIdList) {
        this.deviceIdList = deviceIdList;
    }

    public void setPushId(String pushId) {
        this.pushIds = new ArrayList<>();
        this.pushIds.add(pushId);
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setTopicCondition(String topicCondition) { this.topicCondition = topicCondition; }

    /**
     * Only the container type is checked, not that the elements are Strings; setPushId instead
     * replaces the field with a one-element list.
     */
    public void setPushIds(Object pushIds) throws AccessException {
        if (!(pushIds instanceof List)) {
            throw new AccessException(Status.ServerError, "Invalid type for pushIds! Expected list");
        }
        this.pushIds = (List<String>) pushIds;
    }

    public List<Object> getUnregisteredPushIds() {
        return unregisteredPushIds;
    }

    /**
     * Caches one GoogleCredential per keystore path in a static map shared by all adapters, with
     * refreshes serialized by a single lock.
     */
    public static class TokenRetriever {
        private static Map<String, GoogleCredential> googleCredentials = new ConcurrentHashMap<>();
        private static Object lock = new Object();
        public static final String SCOPES = "https://www.googleapis.com/auth/firebase.messaging";

        public static String getAccessToken(String serviceAccountPrefix, String keystorePath) throws MappableException {
            if (serviceAccountPrefix == null) {
                // A null prefix falls back to the server root path, and the key file is read from
                // prefix/keystorePath; the cache key ignores the prefix.
                serviceAccountPrefix = NavajoConfigComponent.getInstance().getRootPath();
            }
            // Refreshes when the entry is absent or expires within 60000 ms: an expiry at now+45 s
            // triggers a new token, now+90 s reuses the cached one.
            if (googleCredentials.get(keystorePath) == null || (googleCredentials.get(keystorePath).getExpirationTimeMilliseconds() - new Date().getTime()) < 60000) {
                synchronized (lock) {
                    getNewAccessToken(serviceAccountPrefix, keystorePath);
                }
            }
            return googleCredentials.get(keystorePath).getAccessToken();
        }

        private static void getNewAccessToken(String serviceAccountPrefix, String keystorePath) throws MappableException {
            // Checked again inside the lock so threads queued behind a refresh reuse its result
            // instead of reading the key file again.
            if (googleCredentials.get(keystorePath) == null || (googleCredentials.get(keystorePath).getExpirationTimeMilliseconds() - new Date().getTime()) < 60000) {
                try {
                    GoogleCredential credential = GoogleCredential
                            .fromStream(new FileInputStream(serviceAccountPrefix.concat("/" + keystorePath)))
                            .createScoped(Arrays.asList(SCOPES));
                    // refreshToken fetches the access token. If it returns false or leaves no
                    // expiry, the call fails with MappableException. Only a refreshed credential
                    // is cached, so other threads never read one without token or expiry.
                    if(!credential.refreshToken() || credential.getExpirationTimeMilliseconds() == null) {
                        logger.warn("There is no refresh token to be retrieved");
                        throw new MappableException("Unable to retrieve refresh token");
                    }
                    googleCredentials.put(keystorePath, credential);
                    logger.info("Obtained new firebase token. Expire at {}", credential.getExpirationTimeMilliseconds());
                }
                catch (IOException ex) {
                    logger.error("Exception on retrieving token", ex);
                    throw new MappableException("Unable to retrieve token");
                }
            }
        }
    }
}
