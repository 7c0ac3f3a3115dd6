/*
 * Builds one DataRange element of the response XML for a range such as "A2:E3". The constructor
 * checks the range format with ExcelRect, then creates the element and appends it. setNeedSubmit
 * mirrors the flag into an attribute.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelResDataRange {
	// 响应单元格区域名称
	protected String RangeName;
	// 当前单元格区域是否需要由客户端提交回服务器。
	protected boolean NeedSubmit;

	private Element parent;
	private Document document;
	private Element dataRange;

	public ExcelResDataRange() {
	}

	public ExcelResDataRange(Document document, Element parent,
			String rangeName) {
		// Validation runs before the element is created, so an invalid range name appends nothing
		// to the parent.
		try {
			RangeName = rangeName;
			NeedSubmit = false;
			this.document = document;
			this.parent = parent;
			// For example "A2" or "a1:b2" leaves edges at 0 and throws. "A2:E3" parses to columns
			// 1 to 5 and rows 2 to 3.
			ExcelRect aRect = new ExcelRect(rangeName);
			if (!aRect.IsValid()) {
				throw new Exception("OpenDataRange() 方法失败。原因：RangeName参数指定的 "
						+ "\"" + rangeName + "\" " + "格式错误。说明：RangeName "
						+ "应该是形如 \"A2:E3\" 的单元格区域。");
			}

			dataRange = this.document.createElement("DataRange");
			// The attribute stores the range text exactly as given, not the parsed bounds.
			dataRange.setAttribute("RangeName", rangeName);
			this.parent.appendChild(dataRange);

		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 设置当前响应单元格区域是否需要由Excel浏览器客户端提交回服务器。
	 * 
	 * @param needSubmit
	 *            布尔类型。是否需要重发给服务器。
	 */
	public void setNeedSubmit(boolean needSubmit) {
		// The attribute is absent until this is called; afterwards it holds "true" or "false".
		NeedSubmit = needSubmit;
		if (NeedSubmit) {
			dataRange.setAttribute("NeedSubmit", "true");
		} else {
			dataRange.setAttribute("NeedSubmit", "false");
		}
	}

	/**
	 * 获取当前响应单元格区域是否需要由Excel浏览器客户端提交回服务器。
	 * 
	 * @return 布尔类型。是否需要重发给服务器。
	 */
	public boolean getNeedSubmit() {
		return this.NeedSubmit;
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
