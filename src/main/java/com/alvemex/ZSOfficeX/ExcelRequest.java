/*
 * Reads an Excel client's submission: the request payload is decoded into XML and parsed into a
 * DOM. openSheet wraps the direct child elements of the root as ExcelReqSheet objects, matched by
 * their Base64 Name attribute, and caches them. RequestFormField reads Base64 form values from the
 * first HTMLFields element. returnOK and showPage write marker comments into the servlet response.
 * Parsing runs in the request-based constructors, which must run before any lookup.
 */
package com.alvemex.ZSOfficeX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcelRequest {
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * root, htmlFields and document are set only by parseRequest.
	 */
	private Element root;
	private NodeList htmlFields;
	private Document document;
	/**
	 * Cache of opened sheets, searched newest first.
	 */
	private ArrayList sheets;

	/**
	 * Leaves request, response and root null, so every other method throws a NullPointerException.
	 */
	public ExcelRequest() {
		sheets = new ArrayList();
	}

	/**
	 * 构造器
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * 
	 */
	public ExcelRequest(HttpServletRequest request,
			HttpServletResponse response) {
		sheets = new ArrayList();
		this.request = request;
		this.response = response;
		parseRequest();
	}

	/**
	 * 构造器
	 * 
	 * @param pageContext
	 *            当前页面上下文
	 */
	public ExcelRequest(PageContext pageContext) {
		sheets = new ArrayList();
		this.request = (HttpServletRequest) pageContext.getRequest();
		this.response = (HttpServletResponse) pageContext.getResponse();
		parseRequest();
	}

	/**
	 * 打开指定的工作表对象。
	 * 
	 * @param sheetName
	 *            字符串。需要打开的工作表的名字。
	 * @return SOAOfficeX.ExcelReqSheet 对象。
	 */
	public ExcelReqSheet openSheet(String sheetName) {
		try {
			ExcelReqSheet sheetObj;
			int i = 0;
			// Sheet names are stored Base64-encoded, so the argument is encoded and compared as
			// text rather than decoding each attribute.
			String sName = XmlSerializer.base64Encode(sheetName);

			// sheetName代表的工作表对象已经在sheets集合中。
			for (i = sheets.size() - 1; i >= 0; i--) {
				if (sName.equals(((ExcelReqSheet) sheets.get(i)).Name)) {
					return (ExcelReqSheet) sheets.get(i);
				}
			}

			// 在子节点树中查询请求的 SHEET 对象。
			Node childNode = root.getFirstChild();
			// Any direct child element whose Name matches is accepted; the element's tag is not
			// checked.
			for (; childNode != null; childNode = childNode.getNextSibling()) {
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					String name = ((Element) childNode).getAttribute("Name");
					if (sName.equals(name)) {
						sheetObj = new ExcelReqSheet(childNode, sName);
						sheetObj.Name = name;
						sheets.add(sheetObj);
						return sheetObj;
					}
				}
			}
			// The loop ends only with childNode null, so this always throws.
			if (childNode == null) {
				throw new Exception("OpenSheet() 方法失败。原因：SheetName参数指定的 "
						+ "\"" + sheetName + "\" " + "工作表不存在。说明：SOAOfficeX."
						+ "ExcelRequest 对象中仅包含在 SOAOfficeX.ExcelResponse 对象"
						+ "中打开并且当前Excel实际存在的工作表。");
			}
			return null;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 向浏览器客户端定制输出回发结果。
	 */
	public void returnOK() {
		try {
			PrintWriter out = response.getWriter();
			// Writes a fixed HTML comment marker to the response body. It does not reset or
			// replace earlier output.
			out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 通知Excel浏览器客户端在文档指定位置显示页面。
	 * 
	 * @param row
	 *            整型。定位点的行位置。
	 * @param col
	 *            整型。定位点的列位置。
	 */
	public void showPage(int row, int col) {
		try {
			PrintWriter out = response.getWriter();
			// For example, showPage(3, 5) writes a marker ending in "_3_5-->".
			out.print("<!--SOAOffice_ServerPage_ShowSelf_8EA6_"
					+ String.valueOf(row) + "_" + String.valueOf(col) + "-->");
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 读取该浏览器提交页面中指定[INPUT]的输入值，返回字符串。
	 * 
	 * @param name
	 *            字符串。 请求的浏览器页面中[INPUT]控件的名字。
	 * @return 返回从客户浏览器提交的指定[INPUT]控件中的值，若该[INPUT]没有内容，则返回空字符串；若该[INPUT]不存在，则抛出异常。
	 */
	public String RequestFormField(String name) {
		try {
			String value;
			String linkName;
			boolean isFind = false;
			// The name is uppercased before encoding. For example "email" is looked up as the
			// encoding of "EMAIL", so the caller's case does not matter.
			String sName = XmlSerializer.base64Encode(name.toUpperCase());

			// Only the first HTMLFields element is used. If there is none, item(0) is null and the
			// call throws a NullPointerException.
			Node node = htmlFields.item(0).getFirstChild();
			for (; node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					// 找到 Name表示的节点
					linkName = ((Element) node).getAttribute("Name");
					if (sName.equals(linkName)) {
						isFind = true;
						// A field element with no text child throws here. The break then ends the
						// search with isFind true, so the method returns "".
						try {
							Node childNode = node.getFirstChild();
							String content = childNode.getNodeValue(); // 得到元素的子元素的内容
							value = XmlSerializer.base64Decode(content);
							return value;
						} catch (Exception ex) {
							// 该页面域没有内容
							break;
						}
					}
				}
			}
			if (!isFind) {
				throw new Exception("RequestFormField() 方法失败。原因：Name参数指定的 \""
						+ name + "\" 页面域<Input>不存在。");
			}
			return "";
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// 解析 request 中发来的XML内容
	private void parseRequest() {
		try {
			String viewState = XmlSerializer.readRequestValue(this.request); // 读取 request 中的数据
			String dReq = XmlSerializer.decodeViewState(viewState); // 还原为 XML 文本

			try {
				// The XML text is parsed from UTF-8 bytes.
				InputStream is = new ByteArrayInputStream(dReq.getBytes("UTF-8"));
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// 禁止加载外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(is);
				root = document.getDocumentElement();
				htmlFields = root.getElementsByTagName("HTMLFields");
			} catch (Exception ex) {
				throw new Exception("Failed to  create  ExcelRequest object.");
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
