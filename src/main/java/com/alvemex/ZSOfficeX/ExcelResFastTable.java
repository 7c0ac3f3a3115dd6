/*
 * Collects a block of cell values row by row as tab-separated text with CRLF row endings, then
 * stores it base64-encoded as the text of a FastTable element under the given parent. The
 * constructor derives the column count from the range and appends the element. pushCellText adds
 * cells, nextRow closes a row only when it holds exactly that many cells, and render writes
 * RowsCount and the data.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelResFastTable
{
	private Document document;
	private Element fastTable;
	private String formatRange;
	private StringBuffer buffer;
	private int cellCount;
	private int rowCellCount;
	private int columnCount;
	private boolean firstCellOfRow;
	/**
	 * Copy of formatRange that ExcelResSheet.openFastTable compares to find an existing table for
	 * the same range.
	 */
	protected String FormatRange;
	
	/**
	 * Leaves buffer, document and element unset; only the three-argument constructor prepares the
	 * object for pushing cells.
	 */
	public ExcelResFastTable()
	{
	}
	
	public String getFormatRange()
	{
		return formatRange;
	}
	
	public ExcelResFastTable(Document document,Element parent,String formatRange)
	{
		try 
		{
			this.document=document;
			this.buffer=new StringBuffer();
			this.cellCount=0;
			this.rowCellCount=0;
			this.formatRange=formatRange;
			this.FormatRange=this.formatRange;
			ExcelRect rc=new ExcelRect(formatRange);
			if (rc.IsValid())
			{
				// Bounds are inclusive: left 1 and right 5 give 5 columns.
				this.columnCount=rc.right-rc.left+1;
			}
			else
			{
				throw new Exception("openFastTable()"+" "+"方法失败。原因：FormatRange参数指定的 \""+this.formatRange+"\" 格式错误。说明：FormatRange 应该是形如 \"A2:E3\" 的单元格区域。");
			}
			this.fastTable=this.document.createElement("FastTable");
			this.fastTable.setAttribute("FormatRange",formatRange);
			parent.appendChild(this.fastTable);
			this.firstCellOfRow=true;
		} 
		catch (Throwable e) 
		{
			throw sneakyThrow(e);
		}
	}
	
	public void pushCellText(String cellText)
	{
		// A tab precedes every cell but the first of a row, so cells a, b, c become a tab b tab c.
		if (this.firstCellOfRow)
		{
			this.firstCellOfRow=false;
		}
		else
		{
			this.buffer.append('\t');
		}
		this.buffer.append(cellText);
		this.cellCount++;
		this.rowCellCount++;
	}
	
	public void nextRow()
	{
		try 
		{
			if (this.rowCellCount==this.columnCount)
			{
				this.buffer.append("\r\n");
				this.firstCellOfRow=true;
				this.rowCellCount=0;
			}
			else
			{
				throw new Exception("NextRow()"+" "+"方法失败。原因：在同一数据行上，PushCellText()方法调用的次数应与OpenFastTable的参数FormatRange(\""+this.formatRange+"\")"+"包含的列数一致。");
			}
		} 
		catch (Throwable e) 
		{
			throw sneakyThrow(e);
		}
	}
	
	public void render()
	{
		try 
		{
			// A complete last row needs no nextRow call and is closed here.
			if (this.rowCellCount==this.columnCount)
			{
				this.buffer.append("\r\n");
				this.firstCellOfRow=true;
				this.rowCellCount=0;
			}
			if (this.rowCellCount>0)
			{
				throw new Exception("Render() 方法失败。原因：一组PushCellText()方法调用之后，需要调用NextRow()方法结束当前数据行。");
			}
			else
			{
				if (this.cellCount>0)
				{
					// Every row holds exactly columnCount cells, so 10 cells over 5 columns give 2
					// rows.
					this.fastTable.setAttribute("RowsCount",String.valueOf(this.cellCount/this.columnCount));
					this.fastTable.appendChild(this.document.createTextNode(XmlSerializer.base64Encode(this.buffer.toString())));
				}
				else
				{
					throw new Exception("Render() 方法失败。原因：未调用PushCellText()方法，当前表格对象没有任何要填充的数据。");
				}
			}
		} 
		catch (Throwable e) 
		{
			throw sneakyThrow(e);
		}
	}
	
	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
