package com.priverix.oauth.api;

/**
 * Activates a registered user.
 */
public interface ActivationToken extends Token {
}
