package com.priverix.navajo.resource.binarystore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.document.types.Binary;

/**
 * A store of binaries for a tenant ("instance"; none: every tenant), optionally by name: files
 * named by their MD5 under the folder "path", reached at "baseUrl" + that name.
 */
public class BinaryStore {

	private static final Logger logger = LoggerFactory.getLogger(BinaryStore.class);

	private File folder;
	private String baseUrl;

	public void activate(Map<String, Object> settings) throws IOException {
		folder = new File((String) settings.get("path"));
		Files.createDirectories(folder.toPath());
		String base = (String) settings.get("baseUrl");
		baseUrl = base.endsWith("/") ? base : base + "/";
		logger.info("Binary store {} for {} in {}", settings.get("name"), settings.get("instance"), folder);
	}

	public void store(Binary binary) throws IOException {
		try (OutputStream out = Files.newOutputStream(new File(folder, binary.getHexDigest()).toPath())) {
			binary.write(out, false);
		}
	}

	/**
	 * The URL of a stored binary; with download it names the file to save it as.
	 */
	public String constructURL(String fileName, String tenant, boolean download, Binary binary) {
		return baseUrl + binary.getHexDigest() + (download ? "?download=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8) : "");
	}
}
