package com.priverix.navajo.document.json;

import com.priverix.navajo.document.json.impl.JSONTMLImpl;

public class JSONTMLFactory {

	private JSONTMLFactory() {
	}

	/**
	 * A new instance for each caller: instances carry per-request settings.
	 */
	public static JSONTML getInstance() {
		return new JSONTMLImpl();
	}
}
