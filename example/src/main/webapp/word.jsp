<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %>
<%
	ZSOfficeCtrl ctrl = new ZSOfficeCtrl();
	ctrl.SaveDocURL = "savedoc.jsp";
	ctrl.SaveDataURL = "saveworddata.jsp";
	ctrl.SaveHtmlURL = "savehtml.jsp";
	ctrl.Caption = "Word example";

	WordResponse word = new WordResponse();
	WordResDataRegion title = word.openDataRegion("Title");
	title.setValue("Contract 2026");
	title.setNeedSubmit(true);
	word.openTable(1).openCell(1, 1).setValue("Name");
	WordResFastTable fast = word.openFastTable(2, "A1:B2");
	fast.pushCellText("a");
	fast.pushCellText("b");
	fast.nextRow();
	fast.pushCellText("c");
	fast.pushCellText("d");
	fast.render();
	ctrl.assign(word);

	ctrl.webOpen("doc/test.doc", 1, "demo", "Word.Document");
%>
<html>
<body>
<form id="form1"><%= ctrl.getDocumentView("ZSOfficeCtrl1", request) %></form>
</body>
</html>
