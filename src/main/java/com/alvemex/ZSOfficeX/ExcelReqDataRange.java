/*
 * Reads a submitted rectangular block of cells from one XML element. The element's Base64 text is
 * decoded into tab-separated cells, with CRLF between rows. The constructor flattens all cells
 * into one row-major array and derives the column and row counts. getCellValueXY maps sheet
 * coordinates into that array.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Node;

public class ExcelReqDataRange {
	// DataRange 对象的名称
	protected String Name;
	// DataRange 对象所代表的区域
	private ExcelRect range;
	private String[] cells;

	// RangeName 的行 Row 总数
	private int rowCount = 0;
	// RangeName 的 Col 总数
	private int colCount = 0;
	private Node node;

	public ExcelReqDataRange(Node dataRange_XML, String rangeName) {
		Name = rangeName;
		node = dataRange_XML;
		range = new ExcelRect(rangeName);
		Node childNode = node.getFirstChild();
		// The decoded text must contain at least one CRLF for colCount to be set.
		String cellStr = XmlSerializer.base64Decode(childNode.getNodeValue());
		String rowValue = "";

		// 计算ColCount
		int idx = cellStr.indexOf("\r\n");
		if (idx >= 0) {
			rowValue = cellStr.substring(0, idx);
			// String.split drops trailing empty strings, so the sentinel "\tS" is appended and
			// then left out of the count. For example, first row "a\t" becomes ["a","","S"],
			// giving colCount 2.
			String[] rowStrings = (rowValue + "\tS").split("\t");
			colCount = rowStrings.length - 1;
		}

		// 计算RowCount
		cellStr = cellStr.replaceAll("\r\n", "\t"); // 单元格分隔符也使用“\t” 。
		cells = (cellStr + "\tS").split("\t");
		rowCount = (cells.length - 1) / colCount;
	}

	/**
	 * 得到Excel浏览器客户端提交的指定区域中特定单元格数据
	 * 
	 * @param row
	 *            整型。要获取的单元格在工作表中的Excel单元格的行号。
	 * @param col
	 *            整型。要获取的单元格在工作表中的Excel单元格的列号。
	 * @return Excel浏览器交的指定区域中特定单元格内容。
	 */
	public String getCellValueXY(int row, int col) {
		// Checks twice: once against the declared range, then against what was actually submitted.
		// For range B2:D5 and cell (3,4): actualRow 2, actualCol 3, colCount 3, so index = 1*3 + 2
		// = 5.
		try {
			// 检查指定的 Row 和 Col 是否在区域内
			if (row < range.top || col < range.left || row > range.bottom
					|| col > range.right) {
				throw new Exception(
						"GetCellValueXY() 方法失败。原因：当前指定的DataRange区域中并不包含 Row = "
								+ String.valueOf(row) + "，Col = "
								+ String.valueOf(col) + " 的单元格。");
			}

			// 获取当前单元格的实际行、实际列。
			int actualRow = row - range.top + 1;
			int actualCol = col - range.left + 1;

			// 被引用的单元格超出了用户的输入区域。
			if (actualRow > rowCount || actualCol > colCount) {
				throw new Exception("GetCellValueXY() 方法失败。原因：当前指定的 Row = "
						+ String.valueOf(row) + "，Col = " + String.valueOf(col)
						+ " 的单元格超出了用户的输入区域。");
			}

			// 单元格的逻辑 Index
			int index = (actualRow - 1) * colCount
					+ (actualCol - 1);
			return cells[index];
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 获取当前 DataRange 对象的行总数
	 * 
	 * @return 整型。行总数。
	 */
	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * 获取当前 DataRange 对象的列总数
	 * 
	 * @return 整型。列总数。
	 */
	public int getColCount() {
		return this.colCount;
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
