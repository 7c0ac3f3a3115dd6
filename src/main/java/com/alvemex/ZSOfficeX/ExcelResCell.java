/*
 * Builds one Cell element of the response XML. The constructors create the element and append it
 * to the parent. Each setter then stores the value in a field and mirrors it into the element as
 * an attribute or as Base64 text. Setters must be called after a two-argument-plus constructor,
 * because the no-arg constructor leaves cell null.
 */
package com.alvemex.ZSOfficeX;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelResCell {
	// 服务器单元格数据响应对象名称。
	protected String Name;
	// 当前 SOAOfficeX.ExcelResCell 对象标识的单元格行。
	protected int Row = 0;
	// 当前 SOAOfficeX.ExcelResCell 对象标识的单元格列。
	protected int Col = 0;
	// 传回给当前单元格的自定义值。
	protected String Value = "";
	// 当前单元格是否需要由客户端提交回服务器。
	protected boolean NeedSubmit = false;
	// 当前单元格背景色
	protected Color BackColor = null;
	// 当前单元格前景色
	protected Color ForeColor = null;

	private Element parent;
	private Document document;
	private Element cell;

	public ExcelResCell() {
	}

	/**
	 * Writes only the Name attribute; Row and Col stay 0.
	 */
	public ExcelResCell(Document document, Element parent, String cellName) {
		Name = cellName;
		Row = 0;
		Col = 0;
		Value = "";
		NeedSubmit = false;
		BackColor = null;
		ForeColor = null;

		this.document = document;
		this.parent = parent;
		cell = this.document.createElement("Cell");
		cell.setAttribute("Name", cellName);
		this.parent.appendChild(cell);
	}

	/**
	 * Writes Col, Row and the literal name "null", so the client addresses the cell by position.
	 */
	public ExcelResCell(Document document, Element parent, int row, int col) {
		Name = "null";
		Row = row;
		Col = col;
		Value = "";
		NeedSubmit = false;
		BackColor = null;
		ForeColor = null;
		this.document = document;
		this.parent = parent;
		cell = this.document.createElement("Cell");
		cell.setAttribute("Col", String.valueOf(col));
		cell.setAttribute("Row", String.valueOf(row));
		cell.setAttribute("Name", Name);
		this.parent.appendChild(cell);
	}

	/**
	 * 设置当前单元格的内容。
	 * 
	 * @param value
	 *            字符串。当前单元格中输入的值。自定义的 字符串内容。
	 */
	public void setValue(String value) {
		// An empty value is stored as the marker "~E$", which keeps a non-empty text node.
		// getValue maps the marker back to "", so a caller value of "~E$" also reads back as "".
		String sValue = value;
		if (sValue.equals("")) {
			sValue = "~E$";
		}
		Value = XmlSerializer.base64Encode(sValue);
		// Removes the old text child first, so repeated calls leave exactly one text node.
		if (cell.hasChildNodes()) {
			cell.removeChild(cell.getFirstChild());
		}
		cell.appendChild(document.createTextNode(Value));
	}

	/**
	 * 获取当前单元格中的内容。
	 * 
	 * @return 字符串。当前单元格中的内容。注：若当前单元格为空，则返回空字符串 “”。
	 */
	public String getValue() {
		String sValue = XmlSerializer.base64Decode(Value);
		if (sValue.equals("~E$")) {
			sValue = "";
		}
		return sValue;
	}

	/**
	 * 设置当前响应单元格是否需要由Excel浏览器客户端提交回服务器。
	 * 
	 * @param needSubmit
	 *            布尔类型。是否需要重发给服务器。
	 */
	public void setNeedSubmit(boolean needSubmit) {
		// Writes an explicit "true" or "false"; the attribute is absent until this is first
		// called.
		NeedSubmit = needSubmit;
		if (NeedSubmit) {
			cell.setAttribute("NeedSubmit", "true");
		} else {
			cell.setAttribute("NeedSubmit", "false");
		}
	}

	/**
	 * 获取当前响应单元格是否需要由Excel浏览器客户端提交回服务器。
	 * 
	 * @return 布尔类型。是否需要重发给服务器。
	 */
	public boolean getNeedSubmit() {
		return this.NeedSubmit;
	}

	/**
	 * 设置当前单元格的背景色。
	 * 
	 * @param backColor
	 *            java.awt.Color类型。当前单元格的背景色。
	 */
	public void setBackColor(Color backColor) {
		this.BackColor = backColor;
		// A null color throws a NullPointerException inside rgb before the field is mirrored.
		int nColor = rgb(backColor);
		cell.setAttribute("BackColor", String.valueOf(nColor));
	}

	/**
	 * 获取当前单元格的背景色。
	 * 
	 * @return java.awt.Color类型。当前单元格的背景色。
	 * 
	 */
	public Color getBackColor() {
		return BackColor;
	}

	/**
	 * 设置当前单元格的前景色。
	 * 
	 * @param foreColor
	 *            java.awt.Color类型。当前单元格内容的前景色（即字体颜色）。
	 */
	public void setForeColor(Color foreColor) {
		ForeColor = foreColor;
		int nColor = rgb(foreColor);
		cell.setAttribute("ForeColor", String.valueOf(nColor));
	}

	/**
	 * 获取当前单元格的前景色
	 * 
	 * @return java.awt.Color类型。当前单元格前景色
	 * 
	 */
	public Color getForeColor() {
		return ForeColor;
	}

	// 将 Color 数据转换为整型数据
	private static int rgb(Color color) {
		// Red goes in the low byte. For example Color(255,128,0) gives 255 + 256*128 + 0 = 33023.
		return color.getRed() + 256 * color.getGreen() + 256 * 256
				* color.getBlue();
	}
}
