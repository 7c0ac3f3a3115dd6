<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %>
<%
	ZSPDFCtrl pdf = new ZSPDFCtrl();
	pdf.Caption = "PDF example";
	pdf.webOpen("doc/test.pdf");
%>
<html>
<body>
<%= pdf.getDocumentView("ZSPDFCtrl1", request) %>
</body>
</html>
