/*
 * Builds the XML document sent back to the page: an ExcelResponse root whose Sheet children are
 * created through openSheet. FillData finishes it by writing the enabled Disable flags as root
 * attributes. It then serializes the document to text and wraps the encoded form in a hidden input
 * named __VIEWSTATEFXLS for embedding in a page.
 */
package com.alvemex.ZSOfficeX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 提供填充ZSOffice引擎得到的Excel对象数据的功能。
 * 
 */
public class ExcelResponse 
{
	private Element 	root;
	private Document 	document;
	private ArrayList 	sheets;
	public  boolean 	DisableSheetDoubleClick;
	public  boolean     DisableSheetRightClick;
	public  boolean		DisableSheetSelection;
	
	public ExcelResponse()
	{
		this.sheets = new ArrayList();
		this.DisableSheetDoubleClick=false;
		this.DisableSheetRightClick=false;
		this.DisableSheetSelection=false;
		try
		{
	    	// The DOM starts from parsing this fixed text, which yields an empty root element for
	    	// sheets to be appended to.
	    	String bufstr ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><ExcelResponse></ExcelResponse>";
	    	byte[] bs = bufstr.getBytes();
	    	ByteArrayInputStream fin = new ByteArrayInputStream(bs);
	    	DocumentBuilderFactory factory;
	    	DocumentBuilder builder;
	    	factory = DocumentBuilderFactory.newInstance();
	    	builder = factory.newDocumentBuilder();
	    	this.document = builder.parse(fin);
	    	this.root = this.document.getDocumentElement(); 
	    }
		catch (Exception e)
		{
			// Any parser failure is replaced by a generic exception, and the original cause is not
			// kept.
			throw sneakyThrow(new Exception("Failed to create ExcelResponse Object."));
		}
	}
	
	public ExcelResSheet openSheet(String sheetName)
	{
		// Sheets store the encoded name, so lookup compares encoded forms and reopening a name
		// returns the existing sheet.
		String sN=XmlSerializer.base64Encode(sheetName);
		for (int i=this.sheets.size()-1;i>=0;i--)
		{
			ExcelResSheet sheet=(ExcelResSheet)this.sheets.get(i);
			if (sN.equals(sheet.Name))
			{
				return sheet;
			}
		}
		ExcelResSheet sheet=new ExcelResSheet(this.document,this.root,sN);
		this.sheets.add(sheet);
		return sheet;
	}
	
	protected String FillData()
	{
		// Only true flags become attributes; a false flag leaves the attribute absent rather than
		// writing false.
		if (this.DisableSheetDoubleClick)
		{
			this.root.setAttribute("DisableSheetDoubleClick","true");
		}
		if (this.DisableSheetRightClick)
		{
			this.root.setAttribute("DisableSheetRightClick","true");
		}
		if (this.DisableSheetSelection)
		{
			this.root.setAttribute("DisableSheetSelection","true");
		}
    	ByteArrayOutputStream fout = new ByteArrayOutputStream();
		XmlSerializer serial =new XmlSerializer(fout);
    	serial.writeNode(this.document);
    	String bufstr = new String(fout.toByteArray(), StandardCharsets.UTF_8);
    	return "<input type=\"hidden\" name=\"__VIEWSTATEFXLS\"  value=\"" + XmlSerializer.encodeViewState(bufstr) + "\" />";
	}
	
	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
