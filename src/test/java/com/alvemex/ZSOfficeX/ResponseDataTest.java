package com.alvemex.ZSOfficeX;

import static com.alvemex.ZSOfficeX.TestSupport.XML;
import static com.alvemex.ZSOfficeX.TestSupport.assigned;
import static com.alvemex.ZSOfficeX.TestSupport.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;

import org.junit.Test;

public class ResponseDataTest {
	@Test
	public void fillsWordDocument() throws Exception {
		WordResponse word = new WordResponse();
		word.defineDataRegion("Title", "txtTitle");
		WordResDataRegion title = word.openDataRegion("Title");
		title.setValue("合同");
		title.setNeedSubmit(true);
		assertSame(title, word.openDataRegion("Title"));
		assertEquals("合同", title.getValue());
		WordResTable table = word.openTable(1);
		table.openCell(2, 3).setValue("x");
		table.openCell(2, 3).setValue("y");
		table.autoIncFromRow(2);
		assertSame(table, word.openTable(1));
		assertEquals("y", table.openCell(2, 3).getValue());
		WordResFastTable fast = word.openFastTable(2, "A1:B2");
		assertSame(fast, word.openFastTable(2, "A1:B2"));
		fast.pushCellText("a");
		fast.pushCellText("b");
		fast.nextRow();
		fast.pushCellText("c");
		fast.pushCellText("d");
		fast.render();
		word.DisableWindowDoubleClick = true;
		word.DisableWindowRightClick = true;
		word.DisableWindowSelection = true;
		word.FormMode = true;

		assertEquals(XML + "<WordResponse DisableWindowDoubleClick=\"true\" DisableWindowRightClick=\"true\" "
				+ "DisableWindowSelection=\"true\" FormMode=\"true\">"
				+ "<DefineDataRegion Caption=\"" + b64("txtTitle") + "\" Name=\"" + b64("SOA_Title") + "\"></DefineDataRegion>"
				+ "<DataRegion Name=\"" + b64("SOA_Title") + "\" NeedSubmit=\"true\">" + b64("合同") + "</DataRegion>"
				+ "<Table Index=\"1\"><Cell Col=\"3\" Row=\"2\">" + b64("y") + "</Cell><AutoIncFromRow>2</AutoIncFromRow></Table>"
				+ "<FastTable FormatRange=\"A1:B2\" Index=\"2\" RowsCount=\"2\">" + b64("a\tb\r\nc\td\r\n") + "</FastTable>"
				+ "</WordResponse>", assigned(word, "__VIEWSTATEFDOC"));
	}

	@Test
	public void fillsExcelWorkbook() throws Exception {
		ExcelResponse excel = new ExcelResponse();
		ExcelResSheet sheet = excel.openSheet("销售");
		assertSame(sheet, excel.openSheet("销售"));
		assertEquals("销售", sheet.getName());
		ExcelResCell b2 = sheet.openCell("B2");
		b2.setValue("10");
		b2.setNeedSubmit(true);
		b2.setBackColor(Color.RED);
		b2.setForeColor(Color.BLUE);
		assertSame(b2, sheet.openCell("B2"));
		assertEquals("10", b2.getValue());
		ExcelResCell c3 = sheet.openCellXY(3, 2);
		c3.setValue("x");
		assertSame(c3, sheet.openCellXY(3, 2));
		sheet.setFormMode(true);
		sheet.setAllUsedRangeNeedSubmit(true);
		sheet.useRangeFormat("A5:B6");
		ExcelResFastTable fast = sheet.openFastTable("A5:B6");
		fast.pushCellText("a");
		fast.pushCellText("b");
		fast.nextRow();
		fast.pushCellText("c");
		fast.pushCellText("d");
		fast.render();
		assertSame(fast, sheet.openFastTable(new String("A5:B6")));
		sheet.endRangeFormat();
		sheet.openDataRange("A1:C2").setNeedSubmit(true);
		assertSame(sheet.openDataRange("A1:C2"), sheet.openDataRange(new String("A1:C2")));
		excel.DisableSheetDoubleClick = true;
		excel.DisableSheetRightClick = true;
		excel.DisableSheetSelection = true;

		assertEquals(XML + "<ExcelResponse DisableSheetDoubleClick=\"true\" DisableSheetRightClick=\"true\" DisableSheetSelection=\"true\">"
				+ "<Sheet AllUsedRangeNeedSubmit=\"true\" FormMode=\"true\" Name=\"" + b64("销售") + "\">"
				+ "<Cell BackColor=\"255\" ForeColor=\"16711680\" Name=\"B2\" NeedSubmit=\"true\">" + b64("10") + "</Cell>"
				+ "<Cell Col=\"2\" Name=\"null\" Row=\"3\">" + b64("x") + "</Cell><FormatRange Name=\"A5:B6\"></FormatRange>"
				+ "<FastTable FormatRange=\"A5:B6\" RowsCount=\"2\">" + b64("a\tb\r\nc\td\r\n") + "</FastTable><FormatRangeEnd></FormatRangeEnd>"
				+ "<DataRange NeedSubmit=\"true\" RangeName=\"A1:C2\"></DataRange></Sheet></ExcelResponse>",
				assigned(excel, "__VIEWSTATEFXLS"));
	}

	@Test
	public void emptyValueTravelsAsMarkerAndReadsBackEmpty() {
		WordResponse word = new WordResponse();
		WordResDataRegion region = word.openDataRegion("R");
		region.setValue("");
		WordResCell cell = word.openTable(1).openCell(1, 1);
		cell.setValue("");
		ExcelResCell excelCell = new ExcelResponse().openSheet("S").openCell("A1");
		excelCell.setValue("");
		assertEquals("", region.getValue());
		assertEquals("", cell.getValue());
		assertEquals("", excelCell.getValue());
		assertEquals("~E$", XmlSerializer.base64Decode(region.Value));
		assertEquals("~E$", XmlSerializer.base64Decode(cell.m_Value));
		assertEquals("~E$", XmlSerializer.base64Decode(excelCell.Value));
	}

	@Test
	public void wordFastTableRefusesBadRowsAndRanges() {
		WordResponse word = new WordResponse();
		WordResFastTable row = word.openFastTable(1, "A1:C1");
		row.pushCellText("a");
		assertThrows("nextRow", () -> row.nextRow());
		assertThrows("render", () -> row.render());
		assertThrows("未调用pushCellText", () -> word.openFastTable(2, "A1:B1").render());
		assertThrows("FormatRange", () -> word.openFastTable(3, "A1"));
	}

	@Test
	public void excelFastTableDataRangeAndRangeFormatRefuseBadInput() {
		ExcelResSheet sheet = new ExcelResponse().openSheet("S");
		ExcelResFastTable fast = sheet.openFastTable("A1:C1");
		fast.pushCellText("a");
		assertThrows("NextRow", () -> fast.nextRow());
		assertThrows("NextRow()方法结束", () -> fast.render());
		assertThrows("未调用PushCellText", () -> sheet.openFastTable("A1:B1").render());
		assertThrows("FormatRange", () -> sheet.openFastTable("B"));
		assertThrows("RangeName", () -> sheet.openDataRange("A1"));
		assertThrows("RangeName", () -> sheet.openDataRange("a1:b2"));
		assertThrows("RangeName", () -> sheet.useRangeFormat("A:B2"));
	}

	@Test
	public void excelRectReadsColumnsAndRows() {
		ExcelRect rect = new ExcelRect("A2:E3");
		assertTrue(rect.IsValid());
		assertEquals("1,2,5,3", rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
		rect = new ExcelRect("AA1:AB12");
		assertTrue(rect.IsValid());
		assertEquals("27,1,28,12", rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
		for (String invalid : new String[] { "A2", "A2:E", "a2:e3", "2A:E3", "A2:E3:F4", "A2:Ex" }) {
			assertFalse(invalid, new ExcelRect(invalid).IsValid());
		}
	}

	static void assertThrows(String messagePart, Runnable call) {
		try {
			call.run();
			fail("no exception, expected " + messagePart);
		} catch (AssertionError e) {
			throw e;
		} catch (Throwable e) {
			assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
		}
	}
}
