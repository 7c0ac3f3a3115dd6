/*
 * Serves one submitted worksheet: it finds its cell and data-range elements and wraps them,
 * creating each on first use. openCell, openCellXY and CellExists share the cells cache.
 * openDataRange uses the dataRanges cache. Each search checks the cache from newest to oldest,
 * then walks only the direct children of the sheet node, and adds any new wrapper to the cache.
 * Name holds the Base64-encoded sheet name that ExcelRequest.openSheet sets.
 */
package com.alvemex.ZSOfficeX;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelReqSheet {
	// ExcelReqSheet 对象名称
	protected String Name;
	private Node node;
	private ArrayList cells;
	private ArrayList dataRanges;

	/**
	 * Leaves node null, so any lookup that reaches the child walk throws a NullPointerException.
	 */
	public ExcelReqSheet() {
		cells = new ArrayList();
		dataRanges = new ArrayList();
	}

	public ExcelReqSheet(Node sheet_XML, String sheetName) {
		cells = new ArrayList();
		dataRanges = new ArrayList();

		Name = sheetName;
		node = sheet_XML;
	}

	/**
	 * Name holds the encoded form that ExcelRequest compares against, so it is decoded here.
	 */
	public String getSheetName() {
		return XmlSerializer.base64Decode(Name);
	}

	/**
	 * 打开指定单元格
	 * 
	 * @param cellName
	 *            字符串。需要打开的单元格名称。单元格名不能是包含若干单元格的区域（比如使用"A1:A5"就非法）。若指定的单元格不存在则抛出异常。
	 * @return SOAOfficeX.ExcelReqCell 类型。返回当前单元格对象。
	 */
	public ExcelReqCell openCell(String cellName) {
		try {
			ExcelReqCell cellObj;
			int i = 0;
			// 查询已经在集合中的单元格数据
			for (i = cells.size() - 1; i >= 0; i--) {
				if (cellName.equals(((ExcelReqCell) cells.get(i)).Name)) {
					// 当前单元格已经在集合中了，直接返回
					cellObj = (ExcelReqCell) cells.get(i);
					return cellObj;
				}
			}

			// 查询是否为矩形区域
			if (cellName.indexOf(":") >= 0) {
				throw new Exception("OpenCell() 方法失败。原因：CellName参数指定的 "
						+ "\"" + cellName + "\" "
						+ "是包含若干单元格的区域。说明：SOAOfficeX.ExcelRequest 对象中的 Cell 只能代"
						+ "表单个单元格提交数据。");
			}

			// 在子节点树中查询请求的单元格。
			Node childNode = node.getFirstChild();
			while (childNode != null) {

				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (cellName.equals(((Element) childNode)
							.getAttribute("Name"))) {
						cellObj = new ExcelReqCell(childNode, cellName);
						cells.add(cellObj);
						return cellObj;
					}
				}
				childNode = childNode.getNextSibling();
			}

			// The loop leaves only when childNode is null, so reaching this point always throws.
			if (childNode == null) {
				throw new Exception("OpenCell() 方法失败。原因：CellName参数指定的 " + "\""
						+ cellName + "\" "
						+ "单元格不存在。说明：SOAOfficeX.ExcelRequest 对象中仅包含在 "
						+ "SOAOfficeX.ExcelResponse 对象中赋值 NeedSubmit="
						+ "true 并且当前工作表中实际存在的单元格。");
			}
			return null;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 打开Excel单元格
	 * 
	 * @param row
	 *            整型。要打开的单元格在Excel中的行号。打开指定的单元格，并使该单元格成为当前单元格，若指定的单元格不存在则抛出异常。
	 * @param col
	 *            整型。要打开的单元格在Excel中的列号。打开指定的单元格，并使该单元格成为当前单元格，若指定的单元格不存在则抛出异常。
	 * @return 请求单元格对象的引用
	 */
	public ExcelReqCell openCellXY(int row, int col) {
		try {
			ExcelReqCell cellObj;
			// Attributes are compared as decimal strings, so an attribute such as "07" would not
			// match row 7.
			String sRow = String.valueOf(row);
			String sCol = String.valueOf(col);
			int i = 0;

			// 当前单元格已经在集合中了。
			for (i = cells.size() - 1; i >= 0; i--) {
				cellObj = (ExcelReqCell) cells.get(i);
				// Cells opened by name have Row and Col 0, so they match only the request (0,0).
				if (row == cellObj.Row && col == cellObj.Col) {
					return (ExcelReqCell) cells.get(i);
				}
			}

			// 在子节点树中查询请求的数据。
			Node childNode = node.getFirstChild();
			while (childNode != null) {
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					String sCellRow = ((Element) childNode).getAttribute("Row");
					String sCellCol = ((Element) childNode).getAttribute("Col");

					if ((sRow.equals(sCellRow)) && (sCol.equals(sCellCol))) {
						cellObj = new ExcelReqCell(childNode, row, col);
						cells.add(cellObj);
						return cellObj;
					}
				}

				childNode = childNode.getNextSibling();
			}

			if (childNode == null) {
				throw new Exception("OpenCellXY() 方法失败。原因：参数 Row=" + sRow
						+ ",Col=" + sCol
						+ " 指定的单元格不存在。 说明：SOAOfficeX.ExcelRequest 对象中仅包"
						+ "含在 SOAOfficeX.ExcelResponse 对象中赋值 "
						+ "NeedSubmit=true 并且当前工作表中实际存在的单元格。");
			}
			return null;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 检查指定行列的单元格是否存在。若存在，则将其加入已打开的单元格集合。
	 * 
	 * @param row
	 *            整型。要检查的单元格在Excel中的行号。
	 * @param col
	 *            整型。要检查的单元格在Excel中的列号。
	 * @return 根据指定单元格检查结果，返回布尔值。
	 */
	public boolean CellExists(int row, int col) {
		// Uses the same search as openCellXY but returns false instead of throwing. A cell found
		// here is cached, so a later openCellXY returns it from the cache.
		String sRow = String.valueOf(row);
		String sCol = String.valueOf(col);

		ExcelReqCell cellObj;

		// 当前单元格已经在集合中了。
		for (int i = cells.size() - 1; i >= 0; i--) {
			cellObj = (ExcelReqCell) cells.get(i);
			if (row == cellObj.Row && col == cellObj.Col) {
				return true;
			}
		}

		// 在子节点树中查询请求的数据。
		Node childNode = node.getFirstChild();
		while (childNode != null) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				String sCellRow = ((Element) childNode).getAttribute("Row");
				String sCellCol = ((Element) childNode).getAttribute("Col");

				if ((sRow.equals(sCellRow)) && (sCol.equals(sCellCol))) {
					cellObj = new ExcelReqCell(childNode, row, col);
					cells.add(cellObj);
					return true;
				}
			}
			childNode = childNode.getNextSibling();
		}

		return false;
	}

	/**
	 * 当前工作表对象在子节点树中查询请求的 ExcelReqDataRange 对象。
	 * 
	 * @param rangeName
	 *            字符串。要打开的单元格区域。若指定的单元格不存在则抛出异常。
	 * @return 请求单元格区域对象
	 */
	public ExcelReqDataRange openDataRange(String rangeName) {
		try {
			ExcelReqDataRange dataRangeObj;
			Node childNode;
			int i = 0;

			// Validates the format before the cache lookup. For example "A2" has no colon, every
			// edge is 0, and the method throws.
			ExcelRect aRect = new ExcelRect(rangeName);
			if (!aRect.IsValid()) {
				throw new Exception("OpenDataRange() 方法失败。原因：RangeName参数指定的 "
						+ "\"" + rangeName + "\" " + "格式错误。说明：RangeName "
						+ "应该是形如 \"A2:E3\" 的单元格区域。");
			}

			// 查询已经在集合中的 dataRange 对象。
			for (i = dataRanges.size() - 1; i >= 0; i--) {
				dataRangeObj = (ExcelReqDataRange) dataRanges.get(i);
				// The cache key is the exact string, so two spellings of the same rectangle get
				// separate wrappers.
				if (rangeName.equals(dataRangeObj.Name)) {
					return dataRangeObj;
				}
			}

			// 在子节点树中查询请求的 dataRange 对象。
			childNode = node.getFirstChild();
			while (childNode != null) {
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					// Data ranges are matched on the RangeName attribute, unlike cells, which use
					// Name.
					if (rangeName.equals(((Element) childNode)
							.getAttribute("RangeName"))) {
						dataRangeObj = new ExcelReqDataRange(childNode,
								rangeName);
						dataRanges.add(dataRangeObj);
						return dataRangeObj;
					}
				}
				childNode = childNode.getNextSibling();
			}

			// Reaching this point always throws, for the same reason as in openCell.
			if (childNode == null) {
				throw new Exception("OpenDataRange() 方法失败。原因：RangeName参数指定的 "
						+ "\"" + rangeName + "\" " + "单元格区域不存在。说明："
						+ "SOAOfficeX.ExcelRequest 对象中仅包含在 SOAOfficeX.ExcelResponse "
						+ "对象中赋值 NeedSubmit=true 的单元格区域。");
			}
			return null;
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
