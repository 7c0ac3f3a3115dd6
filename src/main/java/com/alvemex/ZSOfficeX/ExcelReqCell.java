/*
 * Holds the decoded value of one submitted cell, read from its XML element. The cell is found
 * either by name or by row and column; ExcelReqSheet creates these objects and caches them.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Node;

public class ExcelReqCell {
	// ExcelReqCell 对象名称
	protected String Name;
	// 当前 ExcelReqCell 对象所在行号。
	protected int Row = 0;
	// 当前 ExcelReqCell 对象所在列号。
	protected int Col = 0;
	// 当前 ExcelReqCell 对象标识的单元格内容。
	protected String Value = "";
	private Node node;

	public ExcelReqCell() {
	}

	/**
	 * Takes the Base64 text of the element's first child. A missing child (a null pointer) or a
	 * decode failure both leave Value as "". Row and Col stay 0.
	 */
	public ExcelReqCell(Node reqCell_XML, String cellName) {
		Name = cellName;
		node = reqCell_XML;
		String sRtn = "";
		Node childNode = node.getFirstChild();
		try {
			sRtn = XmlSerializer.base64Decode(childNode.getNodeValue());
		} catch (Exception ex) {
			sRtn = "";
		}
		this.Value = sRtn;
	}

	public ExcelReqCell(Node reqCell_XML, int row, int col) {
		// Uses the literal string "null" as the name, so ExcelReqSheet matches this cell by Row
		// and Col instead.
		Name = "null";
		Row = row;
		Col = col;
		node = reqCell_XML;
		String sRtn = "";
		Node childNode = node.getFirstChild();
		try {
			sRtn = XmlSerializer.base64Decode(childNode.getNodeValue());
		} catch (Exception ex) {
			sRtn = "";
		}
		this.Value = sRtn;
	}

	/**
	 * 得到Excel浏览器客户端提交的单元格数据
	 * 
	 * @return Value 字符串。当前单元格中的数据。
	 */
	public String getValue() {
		return this.Value;
	}
}
