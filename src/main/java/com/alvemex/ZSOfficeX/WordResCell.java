/*
 * Builds one Cell element with Row and Col attributes under a table element and keeps its text
 * base64-encoded through XmlSerializer.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WordResCell
{

    protected int m_Row;
    protected int m_Col;
    protected String m_Value;
    private Document document;
    private Element cellElement;

    public WordResCell(Document doc, Element table, int row, int col)
    {
        document = doc;
        m_Value = "";
        m_Row = row;
        m_Col = col;
        cellElement = document.createElement("Cell");
        cellElement.setAttribute("Col", String.valueOf(col));
        cellElement.setAttribute("Row", String.valueOf(row));
        table.appendChild(cellElement);
    }

    /**
     * 设置单元格的值。
     */
    public void setValue(String value)
    {
        // An empty value is stored as the marker ~E$ so the cell still gets non-empty text;
        // getValue maps the marker back to "".
        if (value.equals(""))
            value = "~E$";
        m_Value = XmlSerializer.base64Encode(value);
        // Only one text child is ever added, so removing the first child clears the previous
        // value.
        if (cellElement.hasChildNodes())
            cellElement.removeChild(cellElement.getFirstChild());
        Text text = document.createTextNode(m_Value);
        cellElement.appendChild(text);
    }

    public String getValue()
    {
        String str = "";
        str = XmlSerializer.base64Decode(m_Value);
        if (str.equals("~E$"))
            return "";
        return str;
    }
}
