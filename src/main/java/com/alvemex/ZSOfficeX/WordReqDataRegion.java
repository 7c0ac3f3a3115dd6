/*
 * Holds one data region read back from the request XML: the encoded name it was opened with and
 * the base64-decoded text of the element's first child.
 */
package com.alvemex.ZSOfficeX;

import org.w3c.dom.Node;

public class WordReqDataRegion
{

    private Node node;
    protected String Name;
    protected String Value;

    public WordReqDataRegion()
    {
    }

    public WordReqDataRegion(Node node, String name)
    {
        Name = name;
        this.node = node;
        Value = "";
        String value = null;
        Node dataChild = this.node.getFirstChild();
        try
        {
            // With no child node, getNodeValue throws a NullPointerException, and any decode
            // failure likewise leaves Value as "".
            value = dataChild.getNodeValue();
            value = XmlSerializer.base64Decode(value);
            Value = value;
        }
        catch (Exception e)
        {
            Value = "";
        }

    }

    public String getValue()
    {
        return Value;
    }

}
