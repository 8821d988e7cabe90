package com.priverix.navajo.document.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;

import com.priverix.navajo.document.Navajo;

/**
 * TML as JSON: a message is an object of its properties and sub messages, an array message a
 * JSON array of its elements. An instance carries per-request settings and is not shared.
 */
public interface JSONTML {

	/**
	 * With skipTopLevelMessage, a document of one message is written as that message's object.
	 */
	public void format(Navajo n, Writer w, boolean skipTopLevelMessage) throws IOException;

	/**
	 * Reads a JSON object as the message topLevelMessageName of a new document; closes the source.
	 */
	public Navajo parse(Reader r, String topLevelMessageName) throws IOException;

	public Navajo parse(InputStream in, String topLevelMessageName) throws IOException;

	public void setDateFormat(DateFormat format);

	/**
	 * A document whose messages give the types of the properties parse reads (an entity's
	 * definition); without one, types follow the JSON values.
	 */
	public void setEntityTemplate(Navajo template);
}
