/*
 * Parses the posted request into a DOM document, from which a page reads data regions and form
 * fields, and writes reply markers to the response. The constructors run parseRequest, which gets
 * the XML through XmlSerializer.readRequestValue and decodeViewState and keeps the root element
 * and the HTMLFields elements. openDataRegion and RequestFormField compare encoded names against
 * the Name attributes of direct children and throw when nothing matches. Opened regions are
 * cached, so repeated opens of one name return the same object.
 */
package com.alvemex.ZSOfficeX;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordRequest
{

    private NodeList htmlFields;
    private Element root;
    private Document document;
    /**
     * Regions opened so far, each keyed by its encoded Name; searched before the XML.
     */
    private ArrayList regions = new ArrayList();
    private HttpServletRequest request;
    private HttpServletResponse response;

    public WordRequest()
    {

    }

    public WordRequest(HttpServletRequest req, HttpServletResponse resp)
    {
        request = req;
        response = resp;
        parseRequest();

    }

    public WordRequest(PageContext pageContext)
    {
        request = (HttpServletRequest) pageContext.getRequest();
        response = (HttpServletResponse) pageContext.getResponse();
        parseRequest();
    }

    public WordReqDataRegion openDataRegion(String reqDataRegionName)
    {
        try
        {
            // The prefix is added before encoding and case is kept, so "Title" is looked up as the
            // encoded form of "SOA_Title".
            String str = "SOA_" + reqDataRegionName;
            str = XmlSerializer.base64Encode(str);
            WordReqDataRegion rg;
            for (int i = regions.size() - 1; i >= 0; i--)
            {
                rg = (WordReqDataRegion) regions.get(i);
                if (str.equals(rg.Name))
                    return rg;
            }

            // Only direct children of the root are checked, not nested elements.
            Node node = root.getFirstChild();
            while (node != null)
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    String nodeName = ((Element) node).getAttribute("Name");
                    if (str.equals(nodeName))
                    {
                        rg = new WordReqDataRegion(node, str);
                        rg.Name = nodeName;
                        regions.add(rg);
                        return rg;
                    }
                }
                node = node.getNextSibling();

            }

            // After the loop node is null, meaning no child matched, so the method throws with a
            // message naming the region.
            if (node == null)
            {
                str = "openDataRegion() 方法失败。";
                str += "原因：DataRegionName参数指定的 \"" + reqDataRegionName
                        + "\" 数据区不存在。";
                str += "说明：SOAOfficeX.WordRequest 对象中仅包含在 SOAOfficeX.WordResponse 对象中打开并且当前Word中实际存在的数据区。";
                throw new Exception(str);
            } else
                return null;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the same save-success marker as SaveHtmlObj.returnOK.
     */
    public void returnOK()
    {
        try
        {
            PrintWriter out = response.getWriter();
            out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes a marker carrying both numbers; showPage(2, 10) prints
     * <!--SOAOffice_ServerPage_ShowSelf_8EA6_2_10-->.
     */
    public void showPage(int pageIndex, int pageNumberCount)
    {
        try
        {
            PrintWriter out = response.getWriter();
            out.print("<!--SOAOffice_ServerPage_ShowSelf_8EA6_"
                    + String.valueOf(pageIndex) + "_" + String.valueOf(pageNumberCount)
                    + "-->");
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Finds a field among the children of the first HTMLFields element and returns its decoded
     * text. A field with no text child, or text that fails to decode, yields ""; an unknown name
     * throws. With no HTMLFields element, item(0) is null and the resulting NullPointerException
     * is rethrown.
     */
    public String RequestFormField(String name)
    {
        try
        {
            Node node = null;
            boolean isnodeFlag = false;
            String nodeValue = "";
            boolean rightFlag = false;
            // Upper-casing the argument makes lookup case-insensitive for the caller: "title" and
            // "Title" both search for the encoding of "TITLE".
            String encodedName = XmlSerializer.base64Encode(name.toUpperCase());
            node = this.htmlFields.item(0).getFirstChild();
            while (node != null)
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    isnodeFlag = false;
                    String nodeName = ((Element) node).getAttribute("Name");
                    if (encodedName.equals(nodeName))
                    {
                        isnodeFlag = true;
                        rightFlag = true;
                        break;
                    }
                }
                node = node.getNextSibling();
            }

            if (!rightFlag)
            {
                String str = "RequestFormField() 方法失败。";
                str += "原因：Name参数指定的 \"" + name + "\" 页面域<Input>不存在。";
                throw new Exception(str);
            } else if (isnodeFlag)
            {
                try
                {
                    nodeValue = node.getFirstChild().getNodeValue();
                    return XmlSerializer.base64Decode(nodeValue);
                }
                catch (Exception ex)
                {
                    return "";
                }
            } else
            {
                return "";
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses the UTF-8 bytes of the decoded string; on success the method returns from inside the
     * inner try, so the throw below runs only after a parse failure, replacing its cause with a
     * fixed message.
     */
    private void parseRequest()
    {
        try
        {

            String viewState = XmlSerializer.readRequestValue(request);
            String str = XmlSerializer.decodeViewState(viewState);
            String errorMessage = "";
            try
            {
                ByteArrayInputStream stringInput = new ByteArrayInputStream(
                        str.getBytes("UTF-8"));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs from request data
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(stringInput);
                root = document.getDocumentElement();
                // getElementsByTagName searches the whole tree; RequestFormField uses only the
                // first match.
                htmlFields = root.getElementsByTagName("HTMLFields");
                return;
            }
            catch (Exception ex)
            {
                errorMessage = "Failed to  create  ExcelRequest object.";
            }
            throw new Exception(errorMessage);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Unchecked cast erased at run time, so any throwable leaves undeclared; callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

}
