package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.priverix.oauth.api.Token;
import com.priverix.oauth.api.exception.ScopeStoreException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoToken implements Token {
    private final static Logger logger = LoggerFactory.getLogger(MongoToken.class);

    private String clientId;
    private String code;
    private long expireTimestamp;
    private Set<Scope> scopes;
    private Map<String, Object> attributes;
    private String username = null;
    private OauthUser user;
    private boolean isOpenID;

    /**
     * expireTimestamp here is a duration in milliseconds added to the current time. For example,
     * 3600000 gives an expiry one hour after construction. isOpenID starts false.
     */
    public MongoToken(String clientId, Set<Scope> scopes, OauthUser user, long expireTimestamp) {
        super();
        
        this.clientId = clientId;
        this.scopes = scopes;
        this.expireTimestamp = System.currentTimeMillis() + expireTimestamp;
        this.code = generateRandom();
        this.user = user;
        this.attributes = new HashMap<>();
    }

    /**
     * The attributes map is kept by reference, and user stays null, so getAttributes returns this
     * same map.
     */
    @Deprecated
    public MongoToken(String clientId, Set<Scope> scopes, Map<String, Object> attributes, long expireTimestamp) {
        super();

        this.clientId = clientId;
        this.scopes = scopes;
        this.expireTimestamp = System.currentTimeMillis() + expireTimestamp;
        this.code = generateRandom();
        this.attributes = attributes;
    }

    /**
     * Scopes are written as ids only, and the expiry as a Date built from the absolute millisecond
     * timestamp.
     */
    public static Document toDocument(Token token) {
        Document result = new Document();
        result.put("clientId", token.getClientId());
        result.put("expire", new Date(token.getExpireTimestamp()));
        result.put("code", token.getCode());
        result.put("isOpenId", token.isOpenID());

        List<String> scopesList = new ArrayList<>();
        for (Scope scope : token.getScopes()) {
            scopesList.add(scope.getId());
        }
        result.put("scopes", scopesList);

        // Without a user, the attributes are copied into a nested document. A username is written
        // only when it is non-null.
        if (token.getUser() == null) {
            // Make an 'internal' user
            Document attributes = new Document();
            attributes.putAll(token.getAttributes());
            result.put("attributes", attributes);
            if (token.getUsername() != null) {
                result.put("username", token.getUsername());
            }
        } else {
            // The user is serialised through the MongoOauthUser wrapper and read back the same way
            // in the Document constructor.
            result.put("user", new MongoOauthUser(token.getUser()).toDocument());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public MongoToken(final Document document) {
        this.clientId = (String) document.get("clientId");
        // "expire" must be present. It is read back as absolute time with no offset added, unlike
        // the other constructors, so the expiry survives a round trip unchanged.
        this.expireTimestamp = document.getDate("expire").getTime();
        this.code = document.getString("code");
        if (document.containsKey("username")) {
            this.username = document.getString("username");
        }
        // Documents without the flag load as non-OpenID.
        this.isOpenID = document.getBoolean("isOpenId", false);
        
        // Get Scopes
        this.scopes = new HashSet<>();
        final List<String> list = (List<String>) document.get("scopes");
        if (list != null) {
            for (final String scope : list) {
                try {
                    Scope s = ScopeStoreFactory.getInstance().getScope(scope);
                    if (s != null) {
                        this.scopes.add(new MongoScope(s.getId(), s.getDescription()));
                    }
                } catch (ScopeStoreException e) {
                    logger.info("Error adding scope!", e);
                }
            }
        }

        Object tokenAttributes = document.get("attributes");
        if (tokenAttributes != null) {
            // Attributes are copied into a new HashMap, and the field stays null when the document
            // has none.
            this.attributes = new HashMap<>((Document) tokenAttributes);
        }

        if (document.containsKey("user")) {
            this.user = new MongoOauthUser((Document) document.get("user"));
        }
    }

    private String generateRandom() {
        SecureRandom random = new SecureRandom();
        // Uses 130 random bits written in base 32, so at most 26 characters (130 / 5). The string
        // is shorter when the leading bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    @Override
    public Map<String, Object> getAttributes() {
        // When a user is set, the user's attributes are returned and this token's own map is
        // ignored.
        if (getUser() != null) {
            return getUser().getAttributes();
        } else {
            return attributes;
        }
    }

    @Override
    public long getExpireTimestamp() {
        return this.expireTimestamp;
    }

    public boolean isExpired() {
        // A token counts as expired from the exact expiry millisecond onward, because the
        // comparison uses >=.
        if (System.currentTimeMillis() >= getExpireTimestamp()) {
            return true;
        }
        return false;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public Set<Scope> getScopes() {
        return this.scopes;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        // The stored username field is used only when there is no user.
        if (user != null) {
            return user.getUsername();
        } else {
            return username;
        }
    }

    @Override
    public OauthUser getUser() {
        return this.user;
    }

    public void setIsOpenID(boolean isOpenID) {
        this.isOpenID = isOpenID;
    }

    @Override
    public boolean isOpenID() {
        return this.isOpenID;
    }

}
