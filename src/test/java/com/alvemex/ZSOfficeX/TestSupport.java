package com.alvemex.ZSOfficeX;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/** Web apps, requests and control posts as the servlet container and the browser control give them. */
final class TestSupport {
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** A temporary web app root with WEB-INF/lib/ZSOffice.ocx and ZSPDF.ocx; a null version leaves out the version entry. */
	static File webApp(String version) throws IOException {
		File root = Files.createTempDirectory("webapp").toFile();
		File lib = new File(root, "WEB-INF/lib");
		lib.mkdirs();
		byte[] ocx = new byte[20000];
		if (version != null) {
			byte[] entry = ("ProductVersion\0" + version).getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(entry, 0, ocx, 100, entry.length);
			ocx[100 + entry.length] = 'D';
		}
		Files.write(new File(lib, "ZSOffice.ocx").toPath(), ocx);
		Files.write(new File(lib, "ZSPDF.ocx").toPath(), ocx);
		return root;
	}

	/** A request whose servlet context has root as its real path (with no trailing separator, as under Jetty). */
	static MockHttpServletRequest request(File root) {
		return new MockHttpServletRequest(new MockServletContext("file:" + root.getPath(), new FileSystemResourceLoader()));
	}

	/** The control's data post: the view-state encoded XML as the text of one root element. */
	static MockHttpServletRequest post(String xml) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContent(("<r>" + XmlSerializer.encodeViewState(xml) + "</r>").getBytes(StandardCharsets.UTF_8));
		return request;
	}

	/** The control's upload of file: File1 attributes, then base64 in 72-character lines, then the form fields. */
	static MockHttpServletRequest upload(File root, byte[] file, String attributes) {
		String data = Base64.getEncoder().encodeToString(file);
		StringBuilder body = new StringBuilder(XML + "\r\n<root xmlns:dt=\"urn:schemas-microsoft-com:datatypes\">"
				+ "<File1 dt:dt=\"bin.base64\" " + attributes + ">");
		for (int i = 0; i < data.length(); i += 72) {
			body.append(data, i, Math.min(data.length(), i + 72)).append("\r\n");
		}
		body.append("</File1><HTMLFields><Field Name=\"" + b64("REMARK") + "\">" + b64("备注") + "</Field></HTMLFields></root>");
		MockHttpServletRequest request = request(root);
		request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
		return request;
	}

	/** The XML text of the hidden field name in html. */
	static String hidden(String html, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\"\\s+value=\"([^\"]*)\"").matcher(html);
		assertTrue(name + " in " + html, m.find());
		return XmlSerializer.decodeViewState(m.group(1));
	}

	/** The XML that ZSOfficeCtrl.assign puts on the page for a WordResponse or ExcelResponse. */
	static String assigned(Object response, String name) throws IOException {
		ZSOfficeCtrl ctrl = new ZSOfficeCtrl();
		ctrl.assign(response);
		ctrl.webOpen("doc/test.doc", 1, "user", "Word.Document");
		return hidden(ctrl.getDocumentView("ZSOfficeCtrl1", request(webApp(null))), name);
	}

	static String b64(String s) {
		return XmlSerializer.base64Encode(s);
	}
}
