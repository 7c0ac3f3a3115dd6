/*
 * Assembles the settings for an embedded ActiveX office control as an XML document rooted at
 * ZSOfficeCtrl and renders the HTML that loads it. A page sets the public fields, calls
 * webCreateNew or webOpen once, which copies every non-default setting into the document and adds
 * the open request, optionally calls assign with a WordResponse or ExcelResponse to attach its
 * hidden field, and finally calls getDocumentView. That last call adds the request's cookies,
 * serializes the document into a hidden __VIEWSTATEFCTRL input and appends the object tag, whose
 * codebase version is read from ZSOffice.ocx under WEB-INF/lib. Fields changed after the open call
 * do not reach the output.
 */
package com.alvemex.ZSOfficeX;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ZSOfficeCtrl {
	/* **************** 基本设置 **************** */
	/**
	 * 保存文档时调用的URL。
	 */
	public String SaveDocURL = "";

	/**
	 * 保存数据时调用的URL。
	 */
	public String SaveDataURL = "";

	/**
	 * 文档保存为HTML时调用的URL。
	 */
	public String SaveHtmlURL = "";

	/**
	 * 服务器地址。
	 */
	public String Server = "";

	/**
	 * 服务器端口号。<br>
	 */
	public String ServerPort = "";

	/**
	 * 边框样式。默认 1。
	 */
	public int BorderStyle = 1;

	/**
	 * 边框颜色。
	 */
	public Color BorderColor = null;

	/**
	 * 全局显示风格。默认 0。
	 */
	public int MainStyle = 0;

	/**
	 * 标题栏显示。默认显示。
	 */
	public boolean Titlebar = true;

	/**
	 * 标题栏颜色。
	 */
	public Color TitlebarColor = null;

	/**
	 * 自定义标题栏文字颜色。
	 */
	public Color TitlebarTextColor = null;

	/**
	 * 菜单栏显示。默认显示。
	 */
	public boolean Menubar = true;

	/**
	 * 菜单栏样式。默认 0。
	 */
	public int MenubarStyle = 0;

	/**
	 * 菜单栏背景颜色。
	 */
	public Color MenubarColor = null;

	/**
	 * 菜单栏文字颜色。
	 */
	public Color MenubarTextColor = null;

	/**
	 * 工具栏显示。默认显示。
	 */
	public boolean Toolbars = true;

	/**
	 * 是否允许复制。默认允许。
	 */
	public boolean CanCopy = true;

	/**
	 * 标题文字。
	 */
	public String Caption = "";

	/**
	 * 允许文档打印次数。0为不限制次数。
	 */
	public int AllowPrintCopies = 0;

	/**
	 * 定义 SaveDocURL 上传文件时的最大大小。<br>
	 * 0: 不设置。
	 */
	public int SaveDocMaxSize = 0;

	/**
	 * 是否加密文档。
	 */
	public boolean EncryptDocument = false;

	/**
	 * 并发编辑颜色1。
	 */
	public Color ConcurrentColor1 = null;

	/**
	 * 并发编辑颜色2。
	 */
	public Color ConcurrentColor2 = null;

	/**
	 * 服务器URL。
	 */
	public String ServerURL = "";

	/** 文件名(自定义标题) */
	public String FileTitle = "";

	/**
	 * 用于http服务器“基本验证”功能。<br>
	 * 当HTTP服务器启用“基本验证”功能时使用。<br>
	 * 如果没有启用或者启用了其它验证方式，可不用管。
	 */
	public String HTTPBasic_UserName = "";

	/**
	 * 用于http服务器“基本验证”功能。<br>
	 * 当HTTP服务器启用“基本验证”功能时使用。<br>
	 * 如果没有启用或者启用了其它验证方式，可不用管。
	 */
	public String HTTPBasic_Password = "";

	/**
	 * 显示进度条时的时间片。大于0时生效。
	 */
	public int TimeSlice = 0;

	/**
	 * Hidden-field HTML from the last assign call, placed right after the control's own hidden
	 * field; it stays empty until assign runs.
	 */
	private String assignedData = "";

	/**
	 * Cleared by the first webCreateNew or webOpen; any later call to either returns without
	 * touching the document, so settings are written only once.
	 */
	private boolean canOpen = true;

	/**
	 * Shared tree that appendSettings, the open methods and getDocumentView append to; no method
	 * removes nodes from it.
	 */
	private Document document;
	private Element rootElement;

	/**
	 * 创建对象。
	 */
	public ZSOfficeCtrl() {
		ByteArrayInputStream bis = null;
		try {
			// A parse failure is ignored here, leaving document and rootElement null for the later
			// builder methods.
			String xmlstring = "<?xml version=\"1.0\" encoding=\"GB2312\"?>"
					+ "<ZSOfficeCtrl></ZSOfficeCtrl>";

			bis = new ByteArrayInputStream(xmlstring.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			document = db.parse(bis);
			rootElement = document.getDocumentElement();
		} catch (Exception e) {
		}
	}

	/**
	 * Scans the tail of the file for a version key stored as two-byte characters (letter then zero
	 * byte, as in verbytes) and returns the value that follows with spaces and zero bytes removed,
	 * or an empty string if the key is not found.
	 */
	private static String readVersion(String filename, long filelength)
			throws IOException {
		final byte[] verbytes = { 'P', 0, 'r', 0, 'o', 0, 'd', 0, 'u', 0, 'c',
				0, 't', 0, 'V', 0, 'e', 0, 'r', 0, 's', 0, 'i', 0, 'o', 0,
				'n', 0, 0, 0 };
		final byte[] endflag = { 'D', 0, 0, 0 };
		String ver = "";
		InputStream input = new FileInputStream(filename);
		// Only the tail is searched: the stream is moved to 20000 bytes before the end and at most
		// 19990 bytes are read from there.
		input.skip((int) filelength - 20000);
		boolean ok = false;
		byte[] filecont = new byte[20000];
		int readlen = input.read(filecont, 0, 19990);
		for (int i = 0; i < readlen; i++) {
			int match = 0;
			// match counts consecutive bytes equal to verbytes; after 29 of them the key and the
			// first byte of its terminator have matched and i points at the value. On a mismatch i
			// stays advanced, so scanning resumes there rather than one byte after where the match
			// began.
			while (filecont[i] == verbytes[match]) {
				match++;
				i++;
				if (match == 29) {
					ver = "";
					// Copies bytes up to the first 'D' byte, dropping spaces and zero bytes; for
					// the two-byte text "1, 2, 0, 5" the result is "1,2,0,5".
					while (i < readlen && filecont[i] != endflag[0]) {
						if (filecont[i] != 32 && filecont[i] != 0)
							ver += (char) filecont[i];
						i++;
					}
					ok = true;
					break;
				}
			}
			if (ok)
				break;
		}
		input.close();
		return ver;
	}

	/**
	 * 获取嵌入HTML页面中的ActiveX控件引用代码。<br>
	 * 
	 * @param ctrlName
	 *            对象引用名称。
	 * @param request
	 *            当前的HttpServletRequest对象。
	 * @return ActiveX对象引用HTML代码。
	 * @throws Exception
	 *             找不到 ZSOffice.ocx 或读取失败时。
	 */
	public String getDocumentView(String ctrlName, HttpServletRequest request) {
		try {
			String baseurl = request.getScheme() + "://" + request.getServerName()
					+ ":" + request.getServerPort() + request.getContextPath()
					+ "/";
			String svrpath = request.getSession().getServletContext()
					.getRealPath("/");
			// getRealPath may return a path without a trailing separator; appending one keeps the
			// WEB-INF path well formed.
			if (!svrpath.endsWith("/"))
				svrpath += "/";
			String file = svrpath + "WEB-INF/lib/ZSOffice.ocx";
			File f = new File(file);
			// The OCX must exist on disk under the application's real path; a missing file aborts
			// with an exception that names the path.
			if (!f.exists()) {
				throw new Exception(
						"找不到文件 \""
								+ file
								+ "\"。请拷贝 ZSOffice.ocx 到此处。");
			}
			String ver = readVersion(file, f.length());
			// An empty result means the key was not found, so the version falls back to 0,0,0,0.
			if (ver.equals(""))
				ver = "0,0,0,0";
			// All request cookies are joined as name=value; pairs, e.g. a=1;b=2;, and put in a
			// CookiesHttpOnly element; each call to this method appends another such element.
			Cookie[] cook = request.getCookies();
			String cookstr = "";
			if (cook != null) {
				for (int i = 0; i < cook.length; i++) {
					Cookie c = cook[i];
					cookstr += c.getName() + "=" + c.getValue() + ";";
				}
			}
			if (!"".equals(cookstr)) {
				Element cellElement = document.createElement("CookiesHttpOnly");
				Text valElement = document.createTextNode(cookstr);
				cellElement.appendChild(valElement);
				rootElement.appendChild(cellElement);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlSerializer cw = new XmlSerializer(bos);
			cw.writeNode(document);

			String strxml = bos.toString("UTF-8");

			// The control's hidden field comes first, then any field stored by assign, then the
			// object tag.
			String out = "<input type=\"hidden\" name=\"__VIEWSTATEFCTRL\" "
					+ "value=\"" + XmlSerializer.encodeViewState(strxml)
					+ "\" />" + assignedData + "\r\n\r\n";
			// ctrlName becomes the object id, and the version read above follows #version= in the
			// codebase URL.
			out += "<object id=\""
					+ ctrlName
					+ "\" "
					+ "codebase=\""
					+ baseurl
					+ "zsoffice.ocx#version="
					+ ver
					+ "\" "
					+ "height=\"100%\" width=\"100%\" classid=\"clsid:AD06827C-D92F-4648-B880-138AF11E8A13\" "
					+ "data=\"\" VIEWASTEXT>"
					+ "<div align=center style=\"color:red;\">本机尚未安装蓝泉OFFICE组件，请安装浏览器上方黄色提示条或弹出提示框中的蓝泉OFFICE组件。</div>"
					+ "</object>\r\n";

			return out;
		} catch (Exception e) {
			// Checked exceptions, including the missing-file one, reach the caller unwrapped and
			// without a throws clause.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 为ActiveX控件添加数据,包括批注， 表单，表格等编程访问的数据。
	 * 
	 * @param docData
	 *            由WordResponse或ExcelResponse对象提供的符合规定的作为文档数据包格式的数据。
	 */
	public void assign(Object docData) {
		// Dispatch is by exact class name, so any other type, a subclass of either response
		// included, leaves assignedData unchanged, and a null docData throws NullPointerException.
		// Calling FillData here fixes the response's output at this moment.
		String name = docData.getClass().getName();
		if (name.equals("com.alvemex.ZSOfficeX.ExcelResponse"))
			assignedData = ((ExcelResponse) docData).FillData();
		if (name.equals("com.alvemex.ZSOfficeX.WordResponse"))
			assignedData = ((WordResponse) docData).FillData();
	}

	/**
	 * 请求打开一个指定文件名的文档或者模板文件。
	 * 
	 * @param filename
	 *            文件名。
	 * @param user
	 *            当前用户名。
	 * @param progId
	 *            文档的 ProgID。
	 */
	public void webCreateNew(String filename, String user, String progId) {
		// Only the first of webCreateNew and webOpen runs; settings are appended before the
		// request element, so the field values at this moment are what the control receives.
		if (!canOpen)
			return;
		canOpen = false;

		appendSettings();

		// Empty or null arguments become the literal "(null)"; the null test still works second
		// because "".equals(null) is false.
		if ("".equals(filename) || filename == null)
			filename = "(null)";
		if ("".equals(user) || user == null)
			user = "(null)";
		if ("".equals(progId) || progId == null)
			progId = "(null)";

		Element cellElement = document.createElement("WebCreateNew");
		cellElement.setAttribute("FileName", filename);
		// Only the user name is Base64-encoded; the file name and ProgID are written as given.
		cellElement.setAttribute("UserName", XmlSerializer.base64Encode(user));
		cellElement.setAttribute("ProgID", progId);
		rootElement.appendChild(cellElement);
	}

	/**
	 * 通过一个指定模式的通用网络路径参数打开远程(或服务器本地)文档。
	 * 
	 * @param serverurl
	 *            服务器路径加文件名。
	 * @param mode
	 *            工作模式。
	 * @param user
	 *            当前用户名。
	 * @param progId
	 *            文档的 ProgID。
	 */
	public void webOpen(String serverurl, int mode, String user, String progId) {
		if (!canOpen)
			return;
		canOpen = false;

		appendSettings();

		if ("".equals(serverurl) || serverurl == null)
			serverurl = "(null)";
		if ("".equals(user) || user == null)
			user = "(null)";
		if ("".equals(progId) || progId == null)
			progId = "(null)";

		Element cellElement = document.createElement("WebOpen");
		cellElement.setAttribute("FileName", serverurl);
		// mode is written as its decimal string, e.g. 2 becomes "2".
		cellElement.setAttribute("WorkMode", String.valueOf(mode));
		cellElement.setAttribute("UserName", XmlSerializer.base64Encode(user));
		cellElement.setAttribute("ProgID", progId);
		rootElement.appendChild(cellElement);
	}

	/**
	 * Packs the color with red in the low byte: Color(255, 128, 0) gives 255 + 128*256 = 33023;
	 * alpha is ignored.
	 */
	private static int colorValue(Color color) {
		return color.getRed() + color.getGreen() * 256 + color.getBlue()
				* 256 * 256;
	}

	/**
	 * Adds one child element per setting that differs from its default, in field order: non-empty
	 * strings, ints off their default (BorderStyle other than 1, SaveDocMaxSize and TimeSlice only
	 * when positive), non-null colors via colorValue, "0" for a false display flag and "1" for
	 * EncryptDocument. Settings left at their defaults produce no element.
	 */
	private void appendSettings() {
		if (!"".equals(SaveDocURL)) {
			Element cellElement = document.createElement("SaveDocURL");
			Text valElement = document.createTextNode(SaveDocURL);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(SaveDataURL)) {
			Element cellElement = document.createElement("SaveDataURL");
			Text valElement = document.createTextNode(SaveDataURL);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(SaveHtmlURL)) {
			Element cellElement = document.createElement("SaveHtmlURL");
			Text valElement = document.createTextNode(SaveHtmlURL);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(Server)) {
			Element cellElement = document.createElement("Server");
			Text valElement = document.createTextNode(Server);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(ServerPort)) {
			Element cellElement = document.createElement("ServerPort");
			Text valElement = document.createTextNode(ServerPort);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (BorderStyle != 1) {
			Element cellElement = document.createElement("BorderStyle");
			Text valElement = document.createTextNode(String
					.valueOf(BorderStyle));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (BorderColor != null) {
			int bcclr = colorValue(BorderColor);
			Element cellElement = document.createElement("BorderColor");
			Text valElement = document.createTextNode(String.valueOf(bcclr));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (MainStyle != 0) {
			Element cellElement = document.createElement("MainStyle");
			Text valElement = document
					.createTextNode(String.valueOf(MainStyle));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!Titlebar) {
			Element cellElement = document.createElement("Titlebar");
			Text valElement = document.createTextNode("0");
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (TitlebarColor != null) {
			int tbclr = colorValue(TitlebarColor);
			Element cellElement = document.createElement("TitlebarColor");
			Text valElement = document.createTextNode(String.valueOf(tbclr));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (TitlebarTextColor != null) {
			int tbtclr = colorValue(TitlebarTextColor);
			Element cellElement = document.createElement("TitlebarTextColor");
			Text valElement = document.createTextNode(String.valueOf(tbtclr));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!Menubar) {
			Element cellElement = document.createElement("Menubar");
			Text valElement = document.createTextNode("0");
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (MenubarStyle != 0) {
			Element cellElement = document.createElement("MenubarStyle");
			Text valElement = document.createTextNode(String
					.valueOf(MenubarStyle));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (MenubarColor != null) {
			int mbclr = colorValue(MenubarColor);
			Element cellElement = document.createElement("MenubarColor");
			Text valElement = document.createTextNode(String.valueOf(mbclr));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (MenubarTextColor != null) {
			int mbtclr = colorValue(MenubarTextColor);
			Element cellElement = document.createElement("MenubarTextColor");
			Text valElement = document.createTextNode(String.valueOf(mbtclr));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!Toolbars) {
			Element cellElement = document.createElement("Toolbars");
			Text valElement = document.createTextNode("0");
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!CanCopy) {
			Element cellElement = document.createElement("CanCopy");
			Text valElement = document.createTextNode("0");
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(Caption)) {
			Element cellElement = document.createElement("Caption");
			// Caption, FileTitle and HTTPBasic_UserName are Base64-encoded; the other text
			// settings, HTTPBasic_Password included, go in as plain text.
			Text valElement = document.createTextNode(XmlSerializer.base64Encode(Caption));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		// Written for any nonzero value, negative ones included.
		if (AllowPrintCopies != 0) {
			Element cellElement = document.createElement("AllowPrintCopies");
			Text valElement = document.createTextNode(String
					.valueOf(AllowPrintCopies));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		// Unlike AllowPrintCopies, only a positive size is written; zero or negative means no
		// element.
		if (SaveDocMaxSize > 0) {
			Element cellElement = document.createElement("SaveDocMaxSize");
			Text valElement = document.createTextNode(String
					.valueOf(SaveDocMaxSize));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (EncryptDocument) {
			Element cellElement = document.createElement("EncryptDocument");
			Text valElement = document.createTextNode("1");
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (ConcurrentColor1 != null) {
			int cclr1 = colorValue(ConcurrentColor1);
			Element cellElement = document.createElement("ConcurrentColor1");
			Text valElement = document.createTextNode(String.valueOf(cclr1));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (ConcurrentColor2 != null) {
			int cclr2 = colorValue(ConcurrentColor2);
			Element cellElement = document.createElement("ConcurrentColor2");
			Text valElement = document.createTextNode(String.valueOf(cclr2));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!"".equals(ServerURL)) {
			Element cellElement = document.createElement("ServerURL");
			Text valElement = document.createTextNode(ServerURL);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!"".equals(FileTitle)) {
			Element cellElement = document.createElement("FileTitle");
			Text valElement = document.createTextNode(XmlSerializer.base64Encode(FileTitle));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
		if (!"".equals(HTTPBasic_UserName)) {
			Element cellElement = document.createElement("HTTPBasic_UserName");
			Text valElement = document.createTextNode(XmlSerializer
					.base64Encode(HTTPBasic_UserName));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (!"".equals(HTTPBasic_Password)) {
			Element cellElement = document.createElement("HTTPBasic_Password");
			Text valElement = document.createTextNode(HTTPBasic_Password);
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}

		if (TimeSlice > 0) {
			Element cellElement = document.createElement("TimeSlice");
			Text valElement = document.createTextNode(String
					.valueOf(TimeSlice));
			cellElement.appendChild(valElement);
			rootElement.appendChild(cellElement);
		}
	}

	/** 抛出异常而无需在方法签名中声明受检异常。 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
		// checked exception; the method never returns normally.
		throw (T) thrown;
	}
}
