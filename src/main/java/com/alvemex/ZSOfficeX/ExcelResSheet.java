/*
 * Represents one sheet of the response document by appending a Sheet element to its parent and
 * handing out cell, fast-table and data-range builders that write into that element. Each open
 * method first searches its list from the newest entry and returns a match, so reopening the same
 * key reuses one object instead of adding a second element. Flag setters keep the value in a field
 * and also as a true/false attribute, and the range-format calls append marker elements in call
 * order.
 */
package com.alvemex.ZSOfficeX;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelResSheet 
{
	private Element 	parent;
	private Document 	document;
	private Element 	sheetElement;
	public ArrayList	Cells;
	private ArrayList	fastTables;
	private ArrayList	dataRanges;
	/**
	 * Holds the sheet name in the base64 form ExcelResponse.openSheet passes in; getName decodes
	 * it back.
	 */
	protected String 	Name;
	protected boolean 	FormMode;
	protected String	FormatRange;
	protected boolean	AllUsedRangeNeedSubmit;
	
	/**
	 * Leaves document and sheet element unset; only the three-argument constructor attaches a
	 * Sheet element for the open and set methods to use.
	 */
	public ExcelResSheet()
	{
		this.Cells = new ArrayList();
		this.fastTables = new ArrayList();
		this.dataRanges = new ArrayList();
	}
	
	public ExcelResSheet(Document document,Element parentElement,String sheetName)
	{
		this.Cells = new ArrayList();
		this.fastTables = new ArrayList();
		this.dataRanges = new ArrayList();
		this.Name=sheetName;
		this.FormMode=false;
		this.FormatRange="";
		this.AllUsedRangeNeedSubmit=false;
		this.document=document;
		this.parent=parentElement;
		this.sheetElement=this.document.createElement("Sheet");
		this.sheetElement.setAttribute("Name",sheetName);
		this.parent.appendChild(this.sheetElement);
	}
	
	public ExcelResCell openCell(String cellName)
	{
		for (int i=this.Cells.size()-1;i>=0;i--)
		{
			ExcelResCell cell=(ExcelResCell)this.Cells.get(i);
			// Matches on the Name field only, so a cell first opened by row and column is found
			// here only if its Name equals cellName.
			if (cellName.equals(cell.Name))
			{
				return cell;
			}
		}		
		ExcelResCell cell=new ExcelResCell(this.document,this.sheetElement,cellName);
		this.Cells.add(cell);
		return cell;
	}
	
	public ExcelResCell openCellXY(int row,int col)
	{
		for (int i=this.Cells.size()-1;i>=0;i--)
		{
			ExcelResCell cell=(ExcelResCell)this.Cells.get(i);
			// Matches on Row and Col alone, independent of the cell's Name.
			if (row==cell.Row && col==cell.Col)
			{
				return cell;
			}
		}
		ExcelResCell cell=new ExcelResCell(this.document,this.sheetElement,row,col);
		this.Cells.add(cell);
		return cell;
	}
	
	public void	setAllUsedRangeNeedSubmit(boolean value)
	{
		this.AllUsedRangeNeedSubmit=value;
		if (value)
		{
			this.sheetElement.setAttribute("AllUsedRangeNeedSubmit","true");
		}
		else
		{
			this.sheetElement.setAttribute("AllUsedRangeNeedSubmit","false");
		}
	}
	
	public boolean getAllUsedRangeNeedSubmit()
	{
		return this.AllUsedRangeNeedSubmit;
	}
	
	public void setFormMode(boolean value)
	{
		this.FormMode=value;
		if (value)
		{
			this.sheetElement.setAttribute("FormMode","true");
		}
		else
		{
			this.sheetElement.setAttribute("FormMode","false");
		}
	}

	public boolean getFormMode()
	{
		return this.FormMode;
	}
	
	public String   getName()
	{
		return XmlSerializer.base64Decode(this.Name);
	}
		
	public void useRangeFormat(String rangeName)
	{
		try
		{
	    	// The colon must sit at index 2 or later: "A2:E3" passes with index 2, while "A:B"
	    	// (index 1) and a name without a colon (-1) are rejected.
	    	if (rangeName.indexOf(":") < 2)
	    	{
	    		throw new Exception(
	    		"UseRangeFormat()"+" "+"方法失败。原因：RangeName参数指定的 \"" + rangeName + "\" 格式错误。说明：RangeName 应该是形如 \"A2:E3\" 的单元格区域。");
	    	}
	    	this.FormatRange = rangeName;
	    	Element e;
	    	e =  this.document.createElement("FormatRange");
	    	e.setAttribute("Name", rangeName);
	    	// Children appended between this marker and the FormatRangeEnd from endRangeFormat lie
	    	// between the two inside the sheet element.
	    	this.sheetElement.appendChild(e);
	    }
	    catch (Throwable e)
	    {
	    	throw sneakyThrow(e);
	    }
	}
	
	public void endRangeFormat()
	{
    	Element e = this.document.createElement("FormatRangeEnd");
    	this.sheetElement.appendChild(e);
	}
	
    public ExcelResFastTable openFastTable(String formatRange)
    {
    	if (this.fastTables.size()>0){
    		for (int i=this.fastTables.size()-1;i>=0;i--){
    			ExcelResFastTable ft=(ExcelResFastTable)this.fastTables.get(i);
    			// The match is on the exact range string, so later pushes for the same range go
    			// into the existing table's buffer.
    			if (formatRange.equals(ft.FormatRange)){
    				return ft;
    			}
    		}
    	}
    	ExcelResFastTable fasttable=new ExcelResFastTable(this.document,this.sheetElement,formatRange);
    	this.fastTables.add(fasttable);
    	return fasttable;
    }
    
    public ExcelResDataRange openDataRange(String rangeName)
    {
    	if (this.dataRanges.size()>0){
    		for(int i=this.dataRanges.size()-1;i>=0;i--){
    			ExcelResDataRange dr=(ExcelResDataRange)this.dataRanges.get(i);
    			// Data ranges are keyed the same way, by exact RangeName.
    			if (rangeName.equals(dr.RangeName)){
    				return dr;
    			}
    		}
    	}
    	ExcelResDataRange dataRange=new ExcelResDataRange(this.document,this.sheetElement,rangeName);
    	this.dataRanges.add(dataRange);
    	return dataRange;
    }
    
	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
