/*
 * Builds a Table element, appended to the document root with its Index, and hands out one
 * WordResCell for each row and column pair.
 */
package com.alvemex.ZSOfficeX;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WordResTable
{

    private int index;
    private Element tableElement;
    private Document document;
    private ArrayList cells = new ArrayList();

    public WordResTable(Document doc, int index)
    {
        document = doc;
        this.index = index;
        tableElement = document.createElement("Table");
        tableElement.setAttribute("Index", String.valueOf(index));
        Element root = document.getDocumentElement();
        root.appendChild(tableElement);
    }

    /**
     * 只读。 数据表的序号。
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * 在当前表格中打开一个单元格对象，可用来设置单元格的内容。
     *  
     * @see WordResCell
     */
    public WordResCell openCell(int row, int col)
    {
        // Cells are matched on both row and column, so opening a position twice returns the
        // existing object and adds no second Cell element.
        if (cells.size() > 0)
        {
            WordResCell cell = null;
            for (int i = cells.size() - 1; i >= 0; i--)
            {
                cell = (WordResCell) cells.get(i);
                if (cell.m_Row == row && cell.m_Col == col)
                    return cell;
            }
        }
        WordResCell cell = new WordResCell(document, tableElement, row, col);
        cells.add(cell);
        return cell;
    }

    /**
     * 为表格添加 AutoIncFromRow 元素，其值为参数指定的行号。
     */
    public void autoIncFromRow(int value)
    {
        // Each call appends another AutoIncFromRow element after the Cell elements created so far.
        Element autoInc = document.createElement("AutoIncFromRow");
        Text textNode = document.createTextNode(String.valueOf(value));
        autoInc.appendChild(textNode);
        tableElement.appendChild(autoInc);
    }

}
