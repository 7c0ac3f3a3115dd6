/*
 * Collects rows of cell text for one FastTable element and writes them as a single base64 text
 * node. The constructor checks the range with ExcelRect and takes the column count from it;
 * callers then add cells with pushCellText, close each row with nextRow and finish with render.
 * Cells in a row are joined by tabs and rows end with CRLF; nextRow and render reject rows whose
 * cell count differs from the column count.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WordResFastTable
{

    private Element tableElement;
    private Document document;
    private int cellCount;
    private String rangeText;
    private int columnCount;
    protected int Index;
    protected String FormatRange;
    private int tableIndex;
    private StringBuffer buffer;
    private boolean rowStart;
    private int cellsInRow;
    private Element root;

    public WordResFastTable(Document doc, int index, String formatRange)
    {
        try
        {
            document = doc;
            buffer = new StringBuffer();
            cellCount = 0;
            cellsInRow = 0;
            rangeText = formatRange;
            tableIndex = index;
            Index = tableIndex;
            FormatRange = rangeText;
            ExcelRect rect = new ExcelRect(formatRange);
            if (rect.IsValid())
            {
                // Columns are right minus left plus one: a rect whose left and right are 1 and 5
                // gives 5 cells per row.
                columnCount = rect.right - rect.left + 1;
                tableElement = document.createElement("FastTable");
                root = document.getDocumentElement();
                tableElement.setAttribute("Index", String.valueOf(index));
                tableElement.setAttribute("FormatRange", formatRange);
                // The element joins the root at once, before any data, so a table that is never
                // rendered still appears, with no text.
                root.appendChild(tableElement);

                rowStart = true;
            } else
            {
                throw new Exception(
                        "openFastTable() 方法失败。原因：FormatRange参数指定的 \""
                        + formatRange
                        + "\" 格式错误。说明：FormatRange 应该是形如 \"A2:E3\" 的单元格区域。");
            }
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }

    /**
     * 只读。 获取数据表的序号。
     */
    public int getIndex()
    {
        return tableIndex;
    }

    /**
     * 只读。 获取要写入数据的格式区域（如 "A2:E3"）。
     */
    public String getFormatRange()
    {
        return rangeText;
    }

    /**
     * 添加单元格内容到当前行。 调用若干次pushCellText方法之后，需要再调用 nextRow 方法结束当前行，
     * 全部数据添加完后调用 render 方法。
     */
    public void pushCellText(String text)
    {
        // The first cell of a row gets no separator; each later one is preceded by a tab.
        if (rowStart)
            rowStart = false;
        else
            buffer.append('\t');
        buffer.append(text);
        cellCount++ ;
        cellsInRow++ ;
    }

    /**
     * 标记本行数据已经完成。 （详见pushCellText方法）
     */
    public void nextRow()
    {
        try
        {
            // Requires exactly columnCount cells: with 5 columns, four pushes and then nextRow
            // throws.
            if (cellsInRow == columnCount)
            {
                buffer.append("\r\n");
                rowStart = true;
                cellsInRow = 0;
            } else
            {
                throw new Exception(
                        "nextRow() 方法失败。原因：在同一数据行上，pushCellText()方法调用的次数应与openFastTable的参数FormatRange(\""
                        + FormatRange + "\")包含的列数一致。");
            }
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);

        }
    }

    /**
     * 渲染对象，将数据写入表格元素。 （详见pushCellText方法）
     */
    public void render()
    {
        try
        {
            // A complete last row is closed here, so nextRow before render is optional; a partial
            // row throws, and a row already closed falls through.
            if (cellsInRow == columnCount)
            {
                buffer.append("\r\n");
                rowStart = true;
                cellsInRow = 0;
            } else if (cellsInRow > 0)
            {
                throw new Exception(
                        "render() 方法失败。原因：一组pushCellText()方法调用之后，需要调用nextRow()方法结束当前数据行。");
            }
            // A table with no cells is rejected instead of being rendered empty.
            if (cellCount > 0)
            {
                // Example with 2 columns: push a, push b, nextRow, push c, push d, render gives a
                // TAB b CRLF c TAB d CRLF and RowsCount 4 / 2 = 2.
                int rows = cellCount / columnCount;
                tableElement.setAttribute("RowsCount", String.valueOf(rows));
                Text text = document.createTextNode(XmlSerializer.base64Encode(buffer.toString()));
                tableElement.appendChild(text);
            } else
            {
                throw new Exception(
                        "render() 方法失败。原因：未调用pushCellText()方法，当前表格对象没有任何要填充的数据。");
            }
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Unchecked cast erased at run time; it lets the constructor and methods rethrow any
        // throwable undeclared.
        throw (T) thrown;
    }
}
