package com.priverix.oauth.api;

/**
 * Lets the helpdesk act for a user.
 */
public interface HelpdeskToken extends Token {
}
