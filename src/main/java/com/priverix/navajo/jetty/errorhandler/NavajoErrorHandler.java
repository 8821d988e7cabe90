/*
 * Jetty error handler that hides failure details. The constructor turns off stacks, causes, the
 * message in the title and the origin. generateResponse swaps the caller's message for the
 * standard reason phrase of the code and drops the cause, and writeErrorHtml builds a minimal page
 * from that phrase.
 */
package com.priverix.navajo.jetty.errorhandler;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;

/**
 * The server's own error page: status code and reason phrase only, never the message, cause or
 * stack of the failure behind it.
 */
public class NavajoErrorHandler extends ErrorHandler {

    public NavajoErrorHandler() {
        setShowStacks(false);
        setShowCauses(false);
        setShowMessageInTitle(false);
        setShowOrigin(false);
    }

    @Override
    protected void generateResponse(Request request, Response response, int code, String message, Throwable cause, Callback callback) throws IOException {
        // For example, a 404 raised with a detailed message is answered with just "Not Found".
        super.generateResponse(request, response, code, HttpStatus.getMessage(code), null, callback);
    }

    @Override
    protected void writeErrorHtml(Request request, Writer writer, Charset charset, int code, String message, Throwable cause) throws IOException {
        writer.write("<html>\n<head><title>Navajo " + code + "</title></head>\n<body><h2>Navajo error " + code + "</h2><p>");
        // message here is the reason phrase passed in by generateResponse, not the caller's
        // original text.
        write(writer, message);
        writer.write("</p></body>\n</html>\n");
    }
}
