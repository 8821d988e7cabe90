package com.priverix.oauth.api;

/**
 * Exchanged for a new access token.
 */
public interface RefreshToken extends Token {
}
