package com.alvemex.ZSOfficeX;

import static com.alvemex.ZSOfficeX.ResponseDataTest.assertThrows;
import static com.alvemex.ZSOfficeX.TestSupport.b64;
import static com.alvemex.ZSOfficeX.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class PostedDataTest {
	static final String FIELDS = "<HTMLFields><Field Name=\"" + b64("REMARK") + "\">" + b64("备注") + "</Field>"
			+ "<Field Name=\"" + b64("EMPTY") + "\"></Field></HTMLFields>";
	static final String WORD = "<WordRequest><DataRegion Name=\"" + b64("SOA_Title") + "\">" + b64("新标题") + "</DataRegion>"
			+ FIELDS + "</WordRequest>";
	static final String EXCEL = "<ExcelRequest><Sheet Name=\"" + b64("销售") + "\"><Cell Name=\"B2\">" + b64("10") + "</Cell>"
			+ "<Cell Row=\"3\" Col=\"2\">" + b64("x") + "</Cell><Cell Name=\"合计\">" + b64("30") + "</Cell>"
			+ "<DataRange RangeName=\"A1:C2\">" + b64("a\tb\r\nc\td\r\n") + "</DataRange></Sheet>" + FIELDS + "</ExcelRequest>";
	static final String MARKERS = "<!--SOAOffice_ServerPage_SaveOK_6E93--><!--SOAOffice_ServerPage_ShowSelf_8EA6_2_5-->";

	@Test
	public void readsWordDataPostedBack() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		WordRequest word = new WordRequest(post(WORD), response);
		assertEquals("新标题", word.openDataRegion("Title").getValue());
		assertSame(word.openDataRegion("Title"), word.openDataRegion("Title"));
		assertEquals("备注", word.RequestFormField("remark"));
		// a view state in lines: each line shifted from its own start, as encodeViewState shifts
		MockHttpServletRequest lines = new MockHttpServletRequest();
		lines.setContent(("<r>" + XmlSerializer.encodeViewState(WORD.substring(0, 57)) + "\r\n"
				+ XmlSerializer.encodeViewState(WORD.substring(57)) + "</r>").getBytes(StandardCharsets.UTF_8));
		assertEquals("新标题", new WordRequest(lines, response).openDataRegion("Title").getValue());
		word.returnOK();
		word.showPage(2, 5);
		assertEquals(MARKERS, response.getContentAsString());
	}

	@Test
	public void readsExcelDataPostedBack() throws Exception {
		MockHttpServletRequest request = post(EXCEL);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ExcelRequest excel = new ExcelRequest(new MockPageContext(request.getServletContext(), request, response));
		ExcelReqSheet sheet = excel.openSheet("销售");
		assertSame(sheet, excel.openSheet("销售"));
		assertEquals("销售", sheet.getSheetName());
		assertEquals("10", sheet.openCell("B2").getValue());
		assertEquals("x", sheet.openCellXY(3, 2).getValue());
		assertEquals("30", sheet.openCell("合计").getValue());
		ExcelReqDataRange range = sheet.openDataRange("A1:C2");
		assertEquals(2, range.getRowCount());
		assertEquals(2, range.getColCount());
		assertEquals("a", range.getCellValueXY(1, 1));
		assertEquals("b", range.getCellValueXY(1, 2));
		assertEquals("c", range.getCellValueXY(2, 1));
		assertEquals("d", range.getCellValueXY(2, 2));
		assertEquals("备注", excel.RequestFormField("Remark"));
		excel.returnOK();
		excel.showPage(2, 5);
		assertEquals(MARKERS, response.getContentAsString());
	}

	@Test
	public void wordRequestRefusesMissingRegionsFieldsAndBadBodies() throws Exception {
		MockHttpServletRequest request = post(WORD);
		MockHttpServletResponse response = new MockHttpServletResponse();
		WordRequest word = new WordRequest(new MockPageContext(request.getServletContext(), request, response));
		assertEquals("", word.RequestFormField("empty"));
		assertThrows("\"Other\" 数据区不存在", () -> word.openDataRegion("Other"));
		assertThrows("\"title\" 数据区不存在", () -> word.openDataRegion("title"));
		assertThrows("\"nothing\" 页面域", () -> word.RequestFormField("nothing"));
		MockHttpServletRequest notXml = new MockHttpServletRequest();
		notXml.setContent("VIEWSTATE".getBytes(StandardCharsets.UTF_8));
		assertThrows("failed to parse XML", () -> new WordRequest(notXml, response));
		assertThrows("Failed to  create", () -> new WordRequest(post("<WordRequest>"), response));
	}

	@Test
	public void excelRequestRefusesMissingPartsAndCellsOutsideThePostedArea() throws Exception {
		ExcelRequest excel = new ExcelRequest(post(EXCEL), new MockHttpServletResponse());
		ExcelReqSheet sheet = excel.openSheet("销售");
		assertTrue(sheet.CellExists(3, 2));
		assertFalse(sheet.CellExists(2, 3));
		assertEquals("", excel.RequestFormField("EMPTY"));
		assertThrows("工作表不存在", () -> excel.openSheet("Sheet2"));
		assertThrows("\"C3\" 单元格不存在", () -> sheet.openCell("C3"));
		assertThrows("是包含若干单元格的区域", () -> sheet.openCell("B2:B3"));
		assertThrows("Row=2,Col=3", () -> sheet.openCellXY(2, 3));
		assertThrows("单元格区域不存在", () -> sheet.openDataRange("A1:C3"));
		assertThrows("格式错误", () -> sheet.openDataRange("A1C2"));
		assertThrows("并不包含", () -> sheet.openDataRange("A1:C2").getCellValueXY(3, 1));
		assertThrows("超出了用户的输入区域", () -> sheet.openDataRange("A1:C2").getCellValueXY(1, 3));
		assertThrows("\"nothing\" 页面域", () -> excel.RequestFormField("nothing"));
	}
}
