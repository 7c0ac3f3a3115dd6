<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %><%
	SaveDocObj doc = new SaveDocObj(pageContext);
	doc.FileFilter = ".doc,.xls";
	doc.saveToFile();
	doc.returnOK();
	doc.close();
%>
