/*
 * Holds, without setters, the response document, access status, etag and timestamp recorded for
 * one request. The constructor keeps the given Navajo reference as is, so later changes to that
 * document show through getResponse.
 */
package com.priverix.navajo.enterprise.entity.idempotency;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.script.api.Access;

/**
 * The answer given to a request with an Idempotency-Key, kept to replay it.
 */
public class IdemPotencyResult {

    private final Navajo response;
    private final Access.Status status;
    private final String etag;
    private final long timestamp;

    public IdemPotencyResult(Navajo response, Access.Status status, String etag, long timestamp) {
        this.response = response;
        this.status = status;
        this.etag = etag;
        this.timestamp = timestamp;
    }

    public Navajo getResponse() {
        return response;
    }

    public Access.Status getStatus() {
        return status;
    }

    public String getEtag() {
        return etag;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
