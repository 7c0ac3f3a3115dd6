/*
 * Parses a range reference such as "B3:AD12" into 1-based column and row bounds, for the request
 * and response data-range classes. The constructor fills the four edges. IsValid reports whether
 * every edge was parsed.
 */
package com.alvemex.ZSOfficeX;

public class ExcelRect {
	protected int left = 0;
	protected int top = 0;
	protected int right = 0;
	protected int bottom = 0;

	/**
	 * Splits on ":" and parses each corner the same way. Input without exactly one colon leaves
	 * all edges 0, so IsValid is false. Only the first one or two uppercase ASCII letters are read
	 * as the column. A third letter stays in the row text, which then fails to parse and gives 0.
	 */
	public ExcelRect(String _RangeName) {
		// 获取区域
		String beginRef;
		String endRef;
		String rowText;

		String[] aRef = _RangeName.split(":");
		if (aRef.length == 2) {

			// 左上角
			beginRef = aRef[0];
			int i = 0; // 分隔开始字母和数字的索引
			byte[] bb;
			bb = beginRef.getBytes(); // 字符串的字节数组

			if (beginRef.length() >= 2) {
				if (bb[0] >= 65 && bb[0] <= 90) { // 第一个字符在A-Z范围内
					// 取列名
					if ((bb[1] >= 65 && bb[1] <= 90)) { // 第二个字符在A-Z范围内
						// Two-letter column, counted base 26 with A=1. For example "AB12" gives
						// left = 1*26 + 2 = 28, and the row text starts at index 2.
						this.left = (bb[0] - 65 + 1) * 26
								+ (bb[1] - 65 + 1);
						i = 2;
					} else { // 第二个字符不在A-Z范围内
						this.left = bb[0] - 65 + 1;
						i = 1;
					}

					// 取行号
					rowText = beginRef.substring(i); // 获取由数字组成的字符串
					// For example "C5" gives left = 3 and top = 5. A lowercase first letter or a
					// one-character corner skips this block, so the edge stays 0.
					if (rowText.length() > 0)
						this.top = parseOrZero(rowText);
				}
			}

			// 右下角
			endRef = aRef[1];
			bb = endRef.getBytes(); // 字符串的字节数组
			if (endRef.length() >= 2) {
				if (bb[0] >= 65 && bb[0] <= 90) { // 第一个字符在A-Z范围内
					// 取列名
					if ((bb[1] >= 65 && bb[1] <= 90)) { // 第二个字符在A-Z范围内
						this.right = (bb[0] - 65 + 1) * 26
								+ (bb[1] - 65 + 1);
						i = 2;
					} else { // 第二个字符不在A-Z范围内
						this.right = bb[0] - 65 + 1;
						i = 1;
					}

					// 取行号
					rowText = endRef.substring(i); // 获取由数字组成的字符串
					if (rowText.length() > 0)
						this.bottom = parseOrZero(rowText);
				}
			}
		}
	}

	public boolean IsValid() {
		// Row and column numbers start at 1, so 0 on any edge means that corner failed to parse.
		if (this.left == 0 || this.top == 0 || this.right == 0
				|| this.bottom == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 for any text that is not a plain int, which IsValid then treats as invalid.
	 */
	private static int parseOrZero(String text) {
		int rtn;
		try {
			rtn = Integer.parseInt(text);
		} catch (Exception ex) {
			rtn = 0;
		}
		return rtn;
	}
}
