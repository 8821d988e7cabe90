/*
 * Decode-only codec: each BSON document is read with a plain DocumentCodec and handed to
 * MongoResultMap.toMessage, giving a message named name in navajo. A find asking for Message.class
 * therefore yields messages as the cursor advances; encoding throws.
 */
package com.priverix.navajo.mongo.resultset;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

/**
 * Reads result documents as messages (as MongoResultMap makes them) of a document, under a name.
 */
public class MessageCodec implements Codec<Message> {

	private final DocumentCodec documents = new DocumentCodec();
	private final Navajo navajo;
	private final String name;

	public MessageCodec(Navajo navajo, String name) {
		this.navajo = navajo;
		this.name = name;
	}

	@Override
	public Message decode(BsonReader reader, DecoderContext context) {
		Document document = documents.decode(reader, context);
		return MongoResultMap.toMessage(navajo, name, document);
	}

	@Override
	public void encode(BsonWriter writer, Message value, EncoderContext context) {
		throw new UnsupportedOperationException("Messages are only read");
	}

	@Override
	public Class<Message> getEncoderClass() {
		// The registry finds this codec by this class when Message.class is requested.
		return Message.class;
	}
}
