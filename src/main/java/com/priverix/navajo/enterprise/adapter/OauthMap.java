/*
 * Issues, loads, edits and revokes OAuth tokens for scripts through the token, refresh-token and
 * scope store factories. A script sets properties in order: load keeps the Access, and setters
 * fill the client id, user fields, scopes, attributes and expiry dates. setGenerateToken then
 * builds a new token from those fields, or setToken copies an existing token into the same fields
 * for the getters and for the update and revoke setters. The static instance, set by activate,
 * carries the cluster link, so any OauthMap object can broadcast a "token" message naming each
 * changed code. The MYTOKEN marker makes setToken look up the caller's rpc password, and when that
 * finds nothing the later operations return early.
 */
package com.priverix.navajo.enterprise.adapter;

import com.priverix.navajo.enterprise.adapter.oauth.SimpleOauthUser;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;
import com.priverix.navajo.script.api.UserException;
import com.priverix.navajo.server.enterprise.cluster.NavajoClusterLink;
import com.priverix.navajo.server.enterprise.cluster.NavajoClusterLinkMessage;
import com.priverix.oauth.api.OAuthToken;
import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.RefreshTokenStoreFactory;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.priverix.oauth.api.TokenStoreFactory;
import com.priverix.oauth.api.exception.RefreshTokenStoreException;
import com.priverix.oauth.api.exception.ScopeStoreException;
import com.priverix.oauth.api.exception.TokenStoreException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthMap implements Mappable {

    /**
     * Marker value: setToken reads it as "use the caller's rpc password", and it stays in
     * tokenString when that lookup fails, so setForceRefresh, setRemoveMyTokens,
     * setRemoveAllMyTokens, setResetCache and setUpdateAttributes then do nothing.
     */
    private static final String MY_TOKEN = "MYTOKEN";
    private static final Logger logger = LoggerFactory.getLogger(OauthMap.class);
    
    /**
     * Static component reference shared by every OauthMap object; broadcasts go out only while it
     * is set and has a cluster link.
     */
    private static OauthMap instance;

    // token
    private Set<String> scopesStrings = new HashSet<String>();
    /**
     * Scope objects handed to the token store; setAddScope and setToken keep them in step with
     * scopesStrings.
     */
    private Set<Scope> scopes = new HashSet<Scope>();
    /**
     * Attributes for a new token's user; setToken replaces this with the loaded token's map, which
     * setUpdateAttributes later writes back.
     */
    private Map<String, Object> userAttributes = new HashMap<String, Object>();
    /**
     * Keys that the next setUpdateAttributes unsets; emptied once that method gets past the token
     * store update.
     */
    private Set<String> toRemoveUserAttributeKeys = new HashSet<String>();
    /**
     * Absolute dates, turned into a remaining duration in milliseconds when a token is created; a
     * null refresh date means no refresh token.
     */
    private Date tokenExpireDate;
    private Date refreshTokenExpireDate;
    private OAuthToken myToken;
    private NavajoClusterLink clusterLink;

    private String clientId;
    private String username;
    private Integer userId;
    private String tokenString;
    private String refreshTokenString;
    private String union;
    /**
     * Pending key/value pair, moved into userAttributes as soon as both are present.
     */
    private String userAttributeKey;
    private Object userAttributeValue;
	/**
	 * When false, setToken swallows store failures and returns with myToken null and the other
	 * fields left as they were.
	 */
	private boolean breakOnException = true;
    private Access myAccess;

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Component management
    // -----------------------------------------------------------------------------------------------------------------------------------

    public void activate() {
        instance = this;
    }
    
    public void deactivate() {
        instance = null;
    }

    public void setNavajoClusterLink(NavajoClusterLink navajoClusterLink) {
        clusterLink = navajoClusterLink;
    }

    public void clearNavajoClusterLink(NavajoClusterLink navajoClusterLink) {
        clusterLink = null;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // TMLMap methods.
    // -----------------------------------------------------------------------------------------------------------------------------------

    public void setBreakOnException(boolean breakOnException) {
    	this.breakOnException = breakOnException;
    }    
    
    /**
     * The argument is ignored; the call itself creates and stores the token, and it requires
     * clientId, username and userId.
     */
    public void setGenerateToken(boolean generateToken) throws MappableException {
        checkRequiredValues();
        String tokenUnion = this.union;
        // With no union set, the tenant from the Access given to load is used, so load must have
        // run first.
        if ( tokenUnion == null ) {
            tokenUnion = this.myAccess.getTenant();
        }
        OauthUser user = new SimpleOauthUser(this.username, this.userId, tokenUnion, this.userAttributes);
        // The store takes a duration, e.g. an expiry 86,400,000 ms after now gives expireMs
        // 86,400,000; a date already past gives a negative value, passed on as is.
        Long expireMs = this.tokenExpireDate.getTime() - (new Date()).getTime();
        OAuthToken token;
        try {
            token = TokenStoreFactory.getInstance().createOAuthToken(this.clientId, user, scopes, "bearer", expireMs);
            TokenStoreFactory.getInstance().insert(token);
            this.tokenString = token.getCode();
            
            // Placed after the insert, so the refresh token can refer to the stored token and a
            // token failure never leaves an orphan refresh token.
            if ( this.refreshTokenExpireDate != null ) {
                // generate refresh token now
                insertRefreshToken(token);
            }
            
        } catch (TokenStoreException e) {
            logger.error("Exception on generating token!}", e);
            // The cause goes only to the log; the script sees just the message.
            throw new MappableException("Exception on generating token!");
        }
        
        
    }
    
    /**
     * Ties a refresh token to the token just created, with the same remaining-duration arithmetic
     * using refreshTokenExpireDate.
     */
    private void insertRefreshToken(OAuthToken token) throws MappableException {
        Long expireMs = this.refreshTokenExpireDate.getTime() - (new Date()).getTime();
        RefreshToken refreshToken;
        try {
            refreshToken = RefreshTokenStoreFactory.getInstance().createRefreshToken(token, expireMs);
            RefreshTokenStoreFactory.getInstance().insert(refreshToken);
            this.refreshTokenString = refreshToken.getCode();
        } catch (RefreshTokenStoreException e) {
            logger.error("Exception on storing refresh token!", e);
            throw new MappableException("Exception on generating refresh token!");
        } 
    }
    
    public String getToken() {
        return this.tokenString;
    }

    public String getRefreshToken() {
        return this.refreshTokenString;
    }
    
    /**
     * Clears myToken first, so a failed lookup never leaves a token from an earlier call in place
     * for the update and revoke setters.
     */
    public void setToken(String token) throws MappableException {
        myToken = null;
        String lookupToken = null;
        try {
            if(!token.equals(MY_TOKEN)) {
                lookupToken = token;
                this.tokenString = lookupToken;
                myToken = TokenStoreFactory.getInstance().getToken(lookupToken);
                if  (myToken == null) {
                    // Thrown only to reach the catch below, so an unknown explicit token is
                    // handled like a store failure and obeys breakOnException.
                    throw new TokenStoreException("Unable to find token");
                }
                
            } else {
                // For MYTOKEN the caller's rpc password is the token code; if none is stored,
                // tokenString is set back to the marker and the method returns quietly, even when
                // breakOnException is true.
                lookupToken = myAccess.rpcPwd;
                this.tokenString = lookupToken;
                myToken = TokenStoreFactory.getInstance().getToken(lookupToken);
                if  (myToken == null) {
                    this.tokenString = MY_TOKEN;
                    return;
                }
            }
        } catch (TokenStoreException e) {
            if(breakOnException ){
                throw new MappableException("Issue with token",e);
            } else {
                return;
            }
        }
        // From here the loaded token overwrites the fields that setGenerateToken would use, so a
        // later generate call builds a token for the same client and user.
        this.clientId = myToken.getClientId();
        
        // Scopes are replaced only when the token carries some; otherwise earlier setAddScope
        // values remain.
        if ( myToken.getScopes() != null ) {
            this.scopesStrings = new HashSet<String>();
            this.scopes = new HashSet<Scope>();
            for ( Scope s : myToken.getScopes() ) {
                this.scopesStrings.add(s.getId());
                this.scopes.add(s);
            }
        }
        
        if ( myToken.getUser() != null ) {
            this.userAttributes = myToken.getUser().getAttributes();
            this.userId = myToken.getUser().getUserId();
            this.union = myToken.getUser().getUnion();
            this.username = myToken.getUser().getUsername();
        } else {
            this.userAttributes = myToken.getAttributes();
            // Old style token
        }
        this.tokenExpireDate = new Date(myToken.getExpireTimestamp());
    }


    /**
     * Rejects an empty or null client id and a missing username or userId; union is not checked
     * because setGenerateToken falls back to the tenant.
     */
    private void checkRequiredValues() throws MappableException {
        if ( this.clientId == null || this.clientId.equals("") ) {
            throw new MappableException("Missing ClientID");
        }
        if ( this.username == null || this.userId == null ) {
            throw new MappableException("Missing user parameters");
        }
        if ( this.tokenExpireDate == null ) {
            // Default expiry is one calendar day from now, and it is stored in the field, so
            // getTokenExpireDate reports it afterwards.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            this.tokenExpireDate = cal.getTime();
        }
        
        
    }

    /**
     * Deletes every token of this client and user, broadcasting each code so the cluster drops its
     * copy; refresh tokens are kept, unlike in setRemoveMyTokens.
     */
    public void setForceRefresh(boolean generateToken) throws MappableException {
        if(tokenString.equals(MY_TOKEN)) {
            return;
        }
        // The store query is keyed by client id, so without one there is nothing to search and the
        // call is refused.
        if ( this.clientId == null ) {
            throw new MappableException("Invalid or expired token set");
        }
        
        List<OAuthToken> tokens = null;
        try {
            tokens = TokenStoreFactory.getInstance().findTokens(this.clientId, this.userId);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!", e);
            throw new MappableException("Exception on getting token!");
        }
        
        for ( OAuthToken aToken : tokens ) {
            try {
                // A delete failure is only logged: the loop goes on, and that code is still
                // broadcast.
                TokenStoreFactory.getInstance().delete(aToken.getCode());
            } catch (TokenStoreException e) {
                logger.error("Exception on deleting token!",e);
            }
            if ( instance != null && instance.clusterLink != null ) {
                instance.clusterLink.transmit(new NavajoClusterLinkMessage("token", aToken.getCode()));
            }
            
        }
        
    }
    
    /**
     * Only tells the cluster to drop its cached copy of the current token. The store is left
     * untouched, and without a token found nothing is sent.
     */
    public void setResetCache(boolean invalidate) {
        // myToken is also null after a failed setToken with breakOnException false.
        if(tokenString.equals(MY_TOKEN) || this.myToken == null) {
            return;
        }
        // broadcast invalidation
        if ( instance != null && instance.clusterLink != null ) {
            instance.clusterLink.transmit(new NavajoClusterLinkMessage("token", this.myToken.getCode()));
        }
    }
    
    /**
     * Same token deletion and broadcast as setForceRefresh, then also deletes the refresh tokens
     * of the same client and user.
     */
    public void setRemoveMyTokens(boolean remove) throws MappableException {
        if(tokenString.equals(MY_TOKEN)) {
            return;
        }
        if ( this.clientId == null ) {
            throw new MappableException("Invalid or expired token set");
        }

        List<OAuthToken> tokens = null;
        try {
            tokens = TokenStoreFactory.getInstance().findTokens(this.clientId, this.userId);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!", e);
            throw new MappableException("Exception on getting token!");
        }
        
        for ( OAuthToken aToken : tokens ) {
            try {
                TokenStoreFactory.getInstance().delete(aToken.getCode());
            } catch (TokenStoreException e) {
                logger.error("Exception on deleting token!",e);
            }
            if ( instance != null && instance.clusterLink != null ) {
                instance.clusterLink.transmit(new NavajoClusterLinkMessage("token", aToken.getCode()));
            }
        }
        List<RefreshToken> refreshtokens = null;
        try {
            // A failed refresh lookup is only logged; the tokens deleted above stay deleted.
            refreshtokens = RefreshTokenStoreFactory.getInstance().findTokens(this.clientId, this.userId);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!",e);
        }
        if ( refreshtokens == null ) {
            return;
        }

        for ( RefreshToken refresh : refreshtokens ) {
            try {
                // Refresh token deletions are not broadcast to the cluster.
                RefreshTokenStoreFactory.getInstance().delete(refresh);
            } catch (RefreshTokenStoreException e) {
                logger.error("Exception on updating refreshtoken!",e);
            }
        }

    }

    /**
     * Deletes the user's tokens and refresh tokens across all clients, keyed by userId alone, so
     * no client id is needed; nothing is broadcast to the cluster.
     */
    public void setRemoveAllMyTokens(boolean remove) throws MappableException {
        if(tokenString.equals(MY_TOKEN)) {
            return;
        }

        List<OAuthToken> tokens = null;
        try {
            tokens = TokenStoreFactory.getInstance().findTokens(this.userId);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!", e);
            throw new MappableException("Exception on getting token!");
        }
        
        for ( OAuthToken aToken : tokens ) {
            try {
                TokenStoreFactory.getInstance().delete(aToken.getCode());
            } catch (TokenStoreException e) {
                logger.error("Exception on deleting token!",e);
            }

        }
        List<RefreshToken> refreshtokens = null;
        try {
            refreshtokens = RefreshTokenStoreFactory.getInstance().findTokens(this.userId);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!",e);
        }
        if ( refreshtokens == null ) {
            return;
        }

        for ( RefreshToken refresh : refreshtokens ) {
            try {
                RefreshTokenStoreFactory.getInstance().delete(refresh);
            } catch (RefreshTokenStoreException e) {
                logger.error("Exception on updating refreshtoken!",e);
            }
        }

    }



    @Override
    public void load(Access access) throws MappableException, UserException {
        // Kept for the tenant fallback in setGenerateToken and the rpc password lookup in
        // setToken, so both need load to have run.
        this.myAccess = access;
    }

    /**
     * Nothing to commit here: every setter writes to the stores at once.
     */
    @Override
    public void store() throws MappableException, UserException {
        
    }

    @Override
    public void kill() {
        
    }

    
    
    // -----------------------------------------------------------------------------------------------------------------------------------
    // Specific methods
    // -----------------------------------------------------------------------------------------------------------------------------------

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public Date getTokenExpireDate() {
        return this.tokenExpireDate;
    }

    public void setTokenExpireDate(Date expireDate) {
        this.tokenExpireDate = expireDate;
    }

    public Date getRefreshTokenExpireDate() {
        return this.refreshTokenExpireDate;
    }

    public void setRefreshTokenExpireDate(Date expireDate) {
        this.refreshTokenExpireDate = expireDate;
    }

   
    public Set<String> getScopes() {
        return this.scopesStrings;
    }
    
    
    /**
     * Checks the scope against the scope store; an unknown scope throws before either set is
     * touched, and adding the same scope twice changes nothing.
     */
    public void setAddScope(String scopeString) throws MappableException {
        Scope scope;
        try {
            scope = ScopeStoreFactory.getInstance().getScope(scopeString);
            if ( scope == null ) {
                throw new MappableException("Scope: "+scopeString+" is unknown!");
            }
            this.scopes.add(scope);
            this.scopesStrings.add(scopeString);
        } catch (ScopeStoreException e) {
            throw new MappableException("Exception access scope store",e);
        }
        
    }

    public String getTokenString() {
        return this.tokenString;
    }

    /**
     * Sets only the string, with no lookup; myToken and the other fields keep what the last
     * setToken loaded.
     */
    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }
    public void setUserId(Integer userid) {
        this.userId = userid;
    }
   
    public Integer getUserId() {
        return this.userId;
    }

    public void setUnion(String union) {
        this.union = union;
    }
   
    public String getUnion() {
        return this.union;
    }

    public void setUsername(String username) {
        this.username = username;
    }
   
    public String getUsername() {
        return this.username;
    }

    /**
     * Key and value can arrive in either order, e.g. setUserAttributeValue("x") then
     * setUserAttributeKey("k") stores k=x when the key arrives.
     */
    public void setUserAttributeKey(String key) {
        this.userAttributeKey = key;
        if ( this.userAttributeValue != null ) {
            addUserAttribute();
        }
    }

    public void setUserAttributeValue(Object value) {
        this.userAttributeValue = value;
        // A null value never completes the pair, so the key stays pending until a non-null value
        // comes.
        if ( this.userAttributeKey != null && value != null ) {
            addUserAttribute();
        }
    }

    /**
     * Resets both halves so the next key/value pair starts fresh.
     */
    private void addUserAttribute() {
        this.userAttributes.put(this.userAttributeKey, this.userAttributeValue);
        this.userAttributeKey = null;
        this.userAttributeValue = null;
    }
    
    /**
     * Only queued here; the removal takes effect in setUpdateAttributes.
     */
    public void setRemoveUserAttributeKey(String key) {
        this.toRemoveUserAttributeKeys.add(key);
    }

    
    /**
     * Writes the attributes onto the loaded token's user, saves the token, broadcasts its code
     * and, when the argument is true, copies the same changes onto its refresh token.
     */
    public void setUpdateAttributes(boolean updateRefreshToken) throws MappableException, UserException {
        if(tokenString.equals(MY_TOKEN)) {
            return;
        }
        if ( this.myToken == null ) {
            throw new UserException(-1,"Unable to find token");
        }
        
        // Attributes live on the user object, so a token without a user cannot take them.
        if ( this.myToken.getUser() == null ) {
            throw new UserException(-1,"Old style token does not support setting user-attributes");
        }
        
        // All of userAttributes is written, which after setToken means the loaded map plus later
        // additions; removals come after the sets, so a key both added and removed ends up
        // removed.
        for ( Map.Entry<String, Object> entry : this.userAttributes.entrySet() ) {
            this.myToken.getUser().setAttribute(entry.getKey(),entry.getValue()); 
        }
        for ( String key : this.toRemoveUserAttributeKeys ) {
            this.myToken.getUser().unsetAttribute(key);
        }
        try {
            TokenStoreFactory.getInstance().update(this.myToken);
        } catch (TokenStoreException e) {
            logger.error("Exception on updating token!",e);
            throw new MappableException("Cannot update token");
        }
        
        if ( instance != null && instance.clusterLink != null ) {
            instance.clusterLink.transmit(new NavajoClusterLinkMessage("token", this.myToken.getCode()));
        }
        if ( !updateRefreshToken ) {
            this.toRemoveUserAttributeKeys.clear();

            return;
        }
        // also update refresh token
        RefreshToken refreshToken = null;
        try {
            // A failed lookup is only logged and then handled like a missing refresh token.
            refreshToken = RefreshTokenStoreFactory.getInstance().getRefreshToken(this.myToken);
        } catch (TokenStoreException e) {
            logger.error("Exception on getting token!",e);
        }
        
        if ( refreshToken == null ) {
            logger.info("No refresh token found - skipping");
            this.toRemoveUserAttributeKeys.clear();
            return;
        }
        for ( Map.Entry<String, Object> entry : this.userAttributes.entrySet() ) {
            refreshToken.getUser().setAttribute(entry.getKey(),entry.getValue()); 
        }
        for ( String key : this.toRemoveUserAttributeKeys ) {
            refreshToken.getUser().unsetAttribute(key);
        }
        try {
            // A failed refresh update is only logged, and refresh tokens are not broadcast to the
            // cluster.
            RefreshTokenStoreFactory.getInstance().update(refreshToken);
        } catch (RefreshTokenStoreException e) {
            logger.error("Exception on updating refreshtoken!",e);
        }

        this.toRemoveUserAttributeKeys.clear();

    }
    
}
