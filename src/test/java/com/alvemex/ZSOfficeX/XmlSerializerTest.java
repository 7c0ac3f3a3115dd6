package com.alvemex.ZSOfficeX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class XmlSerializerTest {
	@Test
	public void viewStateAndBase64RoundTripLongNonAsciiText() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ZSOfficeCtrl><Caption>合同审批 — 第二版</Caption>"
				+ "<SaveDocURL>savedoc.jsp</SaveDocURL></ZSOfficeCtrl>";
		String state = XmlSerializer.encodeViewState(xml);
		assertFalse(state.contains("\n") || state.contains("\r") || state.contains("\0"));
		assertEquals(xml, XmlSerializer.decodeViewState(state));
		assertEquals("OWHF", XmlSerializer.encodeViewState("ABC"));

		assertEquals("5ZCI5ZCM", XmlSerializer.base64Encode("合同"));
		String b64 = XmlSerializer.base64Encode(xml);
		assertFalse(b64.contains("\n"));
		assertEquals(xml, XmlSerializer.base64Decode(b64));
		assertEquals(xml, XmlSerializer.base64Decode(b64.substring(0, 72) + "\r\n" + b64.substring(72)));
	}
}
