package com.priverix.navajo.monitor;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

/**
 * The mails the SMTP stand-in (bin/services) keeps in stubs/target/mail.
 */
public final class MailBox {

	private MailBox() {
	}

	/**
	 * Waits up to 20 s for a mail, received since this test JVM started, whose recipients, subject
	 * and (decoded) body contain every text, and returns them.
	 */
	public static String await(String... texts) throws Exception {
		long since = ManagementFactory.getRuntimeMXBean().getStartTime();
		for (int i = 0; i < 200; i++) {
			Path box = Path.of("stubs/target/mail/new");
			if (Files.isDirectory(box)) {
				try (Stream<Path> mails = Files.list(box)) {
					for (Path mail : (Iterable<Path>) mails::iterator) {
						if (Files.getLastModifiedTime(mail).toMillis() < since) {
							continue;
						}
						String content;
						try (InputStream in = Files.newInputStream(mail)) {
							MimeMessage message = new MimeMessage(null, in);
							content = "To: " + Arrays.toString(message.getAllRecipients()) + "\nSubject: " + message.getSubject() + "\n" + message.getContent();
						}
						if (Stream.of(texts).allMatch(content::contains)) {
							return content;
						}
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with " + String.join(", ", texts));
	}
}
