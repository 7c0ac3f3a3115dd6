package com.alvemex.ZSOfficeX;

import static com.alvemex.ZSOfficeX.TestSupport.XML;
import static com.alvemex.ZSOfficeX.TestSupport.b64;
import static com.alvemex.ZSOfficeX.TestSupport.hidden;
import static com.alvemex.ZSOfficeX.TestSupport.request;
import static com.alvemex.ZSOfficeX.TestSupport.webApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ControlViewTest {
	@Test
	public void embedsOfficeControlWithSettingsAndAssignedData() throws Exception {
		MockHttpServletRequest request = request(webApp("1, 0, 0, 1"));
		request.setContextPath("/example");
		request.setCookies(new Cookie("JSESSIONID", "abc"));
		ZSOfficeCtrl ctrl = new ZSOfficeCtrl();
		ctrl.SaveDocURL = "savedoc.jsp";
		ctrl.Caption = "合同";
		WordResponse word = new WordResponse();
		word.openDataRegion("Title").setValue("v");
		ctrl.assign(word);
		ctrl.webOpen("doc/合同.doc", 1, "张三", "Word.Document");
		String html = ctrl.getDocumentView("ZSOfficeCtrl1", request);

		assertEquals(XML + "<ZSOfficeCtrl><SaveDocURL>savedoc.jsp</SaveDocURL><Caption>" + b64("合同") + "</Caption>"
				+ "<WebOpen FileName=\"doc/合同.doc\" ProgID=\"Word.Document\" UserName=\"" + b64("张三") + "\" WorkMode=\"1\"></WebOpen>"
				+ "<CookiesHttpOnly>JSESSIONID=abc;</CookiesHttpOnly></ZSOfficeCtrl>", hidden(html, "__VIEWSTATEFCTRL"));
		assertTrue(hidden(html, "__VIEWSTATEFDOC").contains("<DataRegion Name=\"" + b64("SOA_Title") + "\">" + b64("v")));
		assertTrue(html, html.contains("<object id=\"ZSOfficeCtrl1\" codebase=\"http://localhost:80/example/zsoffice.ocx#version=1,0,0,1\""));
	}

	@Test
	public void writesEverySettingThatDiffersFromItsDefaultAndOpensOnce() throws Exception {
		ZSOfficeCtrl ctrl = new ZSOfficeCtrl();
		ctrl.SaveDataURL = "data.jsp";
		ctrl.SaveHtmlURL = "html.jsp";
		ctrl.Server = "localhost";
		ctrl.ServerPort = "8080";
		ctrl.BorderStyle = 0;
		ctrl.BorderColor = Color.RED;
		ctrl.MainStyle = 1;
		ctrl.Titlebar = false;
		ctrl.TitlebarColor = Color.GREEN;
		ctrl.TitlebarTextColor = Color.BLUE;
		ctrl.Menubar = false;
		ctrl.MenubarStyle = 2;
		ctrl.MenubarColor = new Color(1, 2, 3);
		ctrl.MenubarTextColor = Color.WHITE;
		ctrl.Toolbars = false;
		ctrl.CanCopy = false;
		ctrl.AllowPrintCopies = 3;
		ctrl.SaveDocMaxSize = 100;
		ctrl.EncryptDocument = true;
		ctrl.ConcurrentColor1 = Color.BLACK;
		ctrl.ConcurrentColor2 = Color.YELLOW;
		ctrl.ServerURL = "http://localhost/";
		ctrl.FileTitle = "标题";
		ctrl.HTTPBasic_UserName = "用户";
		ctrl.HTTPBasic_Password = "pw";
		ctrl.TimeSlice = 5;
		ctrl.webCreateNew("", null, "");
		ctrl.webOpen("other.doc", 1, "u", "Word.Document");

		assertEquals(XML + "<ZSOfficeCtrl><SaveDataURL>data.jsp</SaveDataURL><SaveHtmlURL>html.jsp</SaveHtmlURL>"
				+ "<Server>localhost</Server><ServerPort>8080</ServerPort><BorderStyle>0</BorderStyle><BorderColor>255</BorderColor>"
				+ "<MainStyle>1</MainStyle><Titlebar>0</Titlebar><TitlebarColor>65280</TitlebarColor>"
				+ "<TitlebarTextColor>16711680</TitlebarTextColor><Menubar>0</Menubar><MenubarStyle>2</MenubarStyle>"
				+ "<MenubarColor>197121</MenubarColor><MenubarTextColor>16777215</MenubarTextColor><Toolbars>0</Toolbars>"
				+ "<CanCopy>0</CanCopy><AllowPrintCopies>3</AllowPrintCopies><SaveDocMaxSize>100</SaveDocMaxSize>"
				+ "<EncryptDocument>1</EncryptDocument><ConcurrentColor1>0</ConcurrentColor1><ConcurrentColor2>65535</ConcurrentColor2>"
				+ "<ServerURL>http://localhost/</ServerURL><FileTitle>" + b64("标题") + "</FileTitle>"
				+ "<HTTPBasic_UserName>" + b64("用户") + "</HTTPBasic_UserName><HTTPBasic_Password>pw</HTTPBasic_Password>"
				+ "<TimeSlice>5</TimeSlice><WebCreateNew FileName=\"(null)\" ProgID=\"(null)\" UserName=\"" + b64("(null)") + "\">"
				+ "</WebCreateNew></ZSOfficeCtrl>",
				hidden(ctrl.getDocumentView("c", request(webApp(null))), "__VIEWSTATEFCTRL"));
	}

	@Test
	public void embedsPdfViewerWithSettings() throws Exception {
		MockHttpServletRequest request = request(webApp("2, 1, 0, 7"));
		ZSPDFCtrl pdf = new ZSPDFCtrl();
		pdf.BorderStyle = 2;
		pdf.MainStyle = 1;
		pdf.Titlebar = false;
		pdf.Menubar = false;
		pdf.ServerURL = "http://localhost/";
		pdf.CanCopy = false;
		pdf.Caption = "报告";
		pdf.webOpen("doc/test.pdf");
		pdf.webOpen("other.pdf");
		String html = pdf.getDocumentView("ZSPDFCtrl1", request);

		assertEquals(XML + "<ZSPDFCtrl><BorderStyle>2</BorderStyle><MainStyle>1</MainStyle><Titlebar>0</Titlebar><Menubar>0</Menubar>"
				+ "<ServerURL>http://localhost/</ServerURL><CanCopy>0</CanCopy><Caption>" + b64("报告") + "</Caption>"
				+ "<WebOpen FileName=\"doc/test.pdf\"></WebOpen></ZSPDFCtrl>", hidden(html, "__VIEWSTATEPCTRL"));
		assertTrue(html, html.contains("<object id=\"ZSPDFCtrl1\" codebase=\"http://localhost:80/zspdf.ocx#version=2,1,0,7\""));

		ZSPDFCtrl plain = new ZSPDFCtrl();
		plain.webOpen("a.pdf");
		assertEquals(XML + "<ZSPDFCtrl><WebOpen FileName=\"a.pdf\"></WebOpen></ZSPDFCtrl>",
				hidden(plain.getDocumentView("p", request), "__VIEWSTATEPCTRL"));
	}

	@Test
	public void versionIsZeroWithoutEntryAndMissingControlFileThrows() throws Exception {
		File root = webApp(null);
		assertTrue(new ZSOfficeCtrl().getDocumentView("c", request(root)).contains("zsoffice.ocx#version=0,0,0,0\""));
		assertTrue(new ZSPDFCtrl().getDocumentView("p", request(root)).contains("zspdf.ocx#version=0,0,0,0\""));

		new File(root, "WEB-INF/lib/ZSOffice.ocx").delete();
		new File(root, "WEB-INF/lib/ZSPDF.ocx").delete();
		try {
			new ZSOfficeCtrl().getDocumentView("c", request(root));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ZSOffice.ocx"));
		}
		try {
			new ZSPDFCtrl().getDocumentView("p", request(root));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ZSPDF.ocx"));
		}
	}
}
