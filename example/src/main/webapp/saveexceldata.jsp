<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %><%
	ExcelRequest req = new ExcelRequest(pageContext);
	ExcelReqSheet sheet = req.openSheet("Sheet1");
	out.println("B2=" + sheet.openCell("B2").getValue());
	ExcelReqDataRange range = sheet.openDataRange("A4:B5");
	for (int row = 4; row < 4 + range.getRowCount(); row++) {
		for (int col = 1; col < 1 + range.getColCount(); col++) {
			out.println("R" + row + "C" + col + "=" + range.getCellValueXY(row, col));
		}
	}
	req.returnOK();
%>
