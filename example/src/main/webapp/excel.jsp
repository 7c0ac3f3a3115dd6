<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %>
<%
	ZSOfficeCtrl ctrl = new ZSOfficeCtrl();
	ctrl.SaveDocURL = "savedoc.jsp";
	ctrl.SaveDataURL = "saveexceldata.jsp";
	ctrl.SaveHtmlURL = "savehtml.jsp";
	ctrl.Caption = "Excel example";

	ExcelResponse excel = new ExcelResponse();
	ExcelResSheet sheet = excel.openSheet("Sheet1");
	ExcelResCell cell = sheet.openCell("B2");
	cell.setValue("100");
	cell.setNeedSubmit(true);
	cell.setBackColor(java.awt.Color.YELLOW);
	sheet.openDataRange("A4:B5").setNeedSubmit(true);
	ExcelResFastTable fast = sheet.openFastTable("D1:E2");
	fast.pushCellText("a");
	fast.pushCellText("b");
	fast.nextRow();
	fast.pushCellText("c");
	fast.pushCellText("d");
	fast.render();
	ctrl.assign(excel);

	ctrl.webOpen("doc/test.xls", 1, "demo", "Excel.Sheet");
%>
<html>
<body>
<form id="form1"><%= ctrl.getDocumentView("ZSOfficeCtrl1", request) %></form>
</body>
</html>
