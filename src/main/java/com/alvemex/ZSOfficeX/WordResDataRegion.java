/*
 * Builds a DataRegion element with the given name under a parent element, and keeps its NeedSubmit
 * flag and base64-encoded text, copying each into the element when it is set.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WordResDataRegion
{

    protected String Name;
    protected boolean NeedSubmit;
    protected String Value;
    private Element parent;
    private Document document;
    private Element regionElement;

    public WordResDataRegion()
    {

    }

    /**
     * The Name attribute is written exactly as passed; no encoding is applied here.
     */
    public WordResDataRegion(Document doc, Element parentElement, String dataRegionName)
    {
        Name = dataRegionName;
        Value = "";
        NeedSubmit = false;
        document = doc;
        parent = parentElement;
        regionElement = document.createElement("DataRegion");
        regionElement.setAttribute("Name", dataRegionName);
        parent.appendChild(regionElement);

    }

    /**
     * 设置当前数据区的值是否需要提交。(默认为false。)
     */
    public void setNeedSubmit(boolean submit)
    {
        // Until this is called the element has no NeedSubmit attribute, while the field reads
        // false.
        NeedSubmit = submit;
        if (submit)
            regionElement.setAttribute("NeedSubmit", "true");
        else
            regionElement.setAttribute("NeedSubmit", "false");
    }

    public boolean getNeedSubmit()
    {
        return NeedSubmit;
    }

    /**
     * 设置数据区的值。
     */
    public void setValue(String value)
    {
        // Same empty-value marker as WordResCell: "" is stored as the encoding of ~E$, and
        // getValue returns "" for it. The old text child is removed so the element keeps a single
        // value.
        if (value.equals(""))
            value = "~E$";
        Value = XmlSerializer.base64Encode(value);
        if (regionElement.hasChildNodes())
            regionElement.removeChild(regionElement.getFirstChild());

        Text text = document.createTextNode(Value);
        regionElement.appendChild(text);
    }

    /**
     * 读取数据区的值。
     */
    public String getValue()
    {
        String str = "";
        str = XmlSerializer.base64Decode(Value);
        if (str.equals("~E$"))
            return "";
        return str;
    }

}
