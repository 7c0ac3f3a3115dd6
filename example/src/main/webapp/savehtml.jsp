<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %><%
	SaveHtmlObj html = new SaveHtmlObj(pageContext);
	html.saveToFile();
	html.returnOK();
%>
