package com.priverix.oauth.api;

/**
 * The code of an authorization grant.
 */
public interface AuthorizationToken extends Token {
}
