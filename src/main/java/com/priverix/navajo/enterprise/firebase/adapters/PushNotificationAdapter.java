package com.priverix.navajo.enterprise.firebase.adapters;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.enterprise.firebase.resource.FirebaseResource;
import com.priverix.navajo.enterprise.firebase.resource.FirebaseResourceRegistry;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mappable adapter for sending push notifications via Firebase Cloud Messaging (FCM),
 * using the Firebase resource of the current tenant.
 *
 * Set deviceToken, title, body and optionally payload, then set doSendNotification
 * and read responseCode, responseBody and success.
 */
public class PushNotificationAdapter implements Mappable {

    public static final String FCM_ENDPOINT = "https://fcm.googleapis.com/v1/projects/%s/messages:send";

    public FirebaseResource resource;

    String deviceToken;
    String title;
    String body;
    Message payload;

    private int responseCode;
    private String responseBody;
    private boolean success;

    private static final Logger logger = LoggerFactory.getLogger(PushNotificationAdapter.class);

    @Override
    public void load(Access access) throws MappableException, AccessException {
        // The resource is looked up per tenant here, so load must run before
        // setDoSendNotification.
        resource = FirebaseResourceRegistry.getInstance().getFirebaseResource(access.getTenant());
    }

    @Override
    public void store() throws MappableException, AccessException {
        // no-op
    }

    @Override
    public void kill() {
        // no-op
    }

    // --- Script parameters ---

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPayload(Message payload) {
        this.payload = payload;
    }

    /**
     * Trigger to send the notification.
     * Set after all other parameters are populated; the value itself is ignored.
     */
    public void setDoSendNotification(boolean doSendNotification) throws Exception {
        // Validation runs before anything is sent; body is not checked and may be null.
        if (deviceToken == null || deviceToken.isEmpty()) {
            throw new MappableException("deviceToken is required");
        }
        if (title == null || title.isEmpty()) {
            throw new MappableException("title is required");
        }

        // Flatten the optional payload message into name -> string value pairs
        Map<String, String> data = null;
        // Without a payload, data stays null and is passed to sendNotification as null rather than
        // as an empty map.
        if (payload != null) {
            data = new HashMap<>();
            for (Property prop : payload.getAllProperties()) {
                Object value = prop.getValue();
                // A null property value is sent as an empty string, and a repeated property name
                // keeps only the last value put into the map.
                data.put(prop.getName(), value != null ? value.toString() : "");
            }
        }

        FirebaseResource.FcmResponse response = resource.sendNotification(deviceToken, title, body, data);
        // The outputs change only after sendNotification returns, so a thrown exception leaves the
        // previous values (initially 0, null and false).
        this.responseCode = response.statusCode;
        this.responseBody = response.body;
        this.success = response.isSuccess();

        logger.debug("FCM response - status: {}, body: {}", response.statusCode, response.body);
    }

    // --- Script output ---

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public boolean getSuccess() {
        return success;
    }
}
