<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.alvemex.ZSOfficeX.*" %><%
	WordRequest req = new WordRequest(pageContext);
	out.println("Title=" + req.openDataRegion("Title").getValue());
	out.println("Remark=" + req.RequestFormField("Remark"));
	req.returnOK();
%>
