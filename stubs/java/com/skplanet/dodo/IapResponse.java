/*
 * Stand-in for the T store plugin's answer (com.skplanet.dodo, on no registry): the JSON content.
 */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
	private final byte[] m_content;

	public IapResponse(String content) {
		m_content = content.getBytes(StandardCharsets.UTF_8);
	}

	public int getContentLength() {
		return m_content.length;
	}

	public String getContentToString() {
		return new String(m_content, StandardCharsets.UTF_8);
	}
}
