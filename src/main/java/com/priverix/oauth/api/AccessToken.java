package com.priverix.oauth.api;

/**
 * The token a request carries.
 */
public interface AccessToken extends Token {
}
