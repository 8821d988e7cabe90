package com.priverix.oauth.api;

/**
 * Lets a user set a new password.
 */
public interface PasswordResetToken extends Token {
}
