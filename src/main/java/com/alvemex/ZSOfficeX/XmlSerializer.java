/*
 * Writes a DOM tree as compact XML text and supplies the string encoders used around it. writeNode
 * recurses through element children and escapes text and attribute values with escapeXml. It sorts
 * attributes by name, skips whitespace-only text and empty attributes, and flushes the shared
 * writer after every node. encodeViewState and decodeViewState wrap Base64 in an alternating byte
 * shift. base64Encode and base64Decode use UTF-8, readRequestValue returns the first child value
 * of a posted XML root, and copyFile copies bytes. Checked exceptions escape unwrapped through
 * sneakyThrow.
 */
package com.alvemex.ZSOfficeX;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML 文档序列化及编码工具类
 */
class XmlSerializer 
{
	PrintWriter writer;
	/**
	 * 构造一个XmlSerializer文档序列化工具类
	 * @param stream XmlSerializer类将写入该指定输出流的 XML 数据
	 */
	public XmlSerializer(OutputStream stream){
		// Characters are written as UTF-8, the encoding that the XML declaration names.
		writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
	}
	/**
	 * 将节点数据写入到指定输出流
	 * @param node　指定要写入输出流中的节点
	 */
	public void writeNode(Node node){
		writeNode(node, null, 0);
	}
	/**
	 * 将节点数据写入到指定输出流
	 * @param node　指定要写入输出流中的节点
	 * @param depth　指定递归的深度级别
	 */
	public void writeNode(Node node, int depth){
		writeNode(node, null, depth);
	}
	/**
	 * 将节点数据写入到指定输出流
	 * @param node　指定要写入输出流中的节点
	 * @param indent　缩进字符串（未使用，输出不带缩进）
	 * @param depth　指定递归的深度级别
	 */
	public void writeNode(Node node, String indent, int depth){
		String newline = "";
		if (node == null) {
			return;
		}
		for (int i = 0; i < depth; i++) {
			// The loop leaves newline empty, so output has no line breaks or indentation; depth
			// only grows by 2 per level.
			newline = new StringBuilder().append(newline).toString();
		}
        switch (node.getNodeType()) {
			case Node.TEXT_NODE : {
					String str = node.getNodeValue();
					// Whitespace-only text such as a newline between elements is dropped; other
					// text is written escaped in full, including its surrounding whitespace.
					if (str.trim().length() > 0) {
						writer.print(newline + escapeXml(node.getNodeValue()));
					}
					break;
				}
			case Node.ENTITY_REFERENCE_NODE : {
					// Entity references are written back by name, not expanded.
					writer.print('&');
					writer.print(node.getNodeName());
					writer.print(';');
					break;
				}
			case Node.CDATA_SECTION_NODE : {
					writer.print(newline + "<![CDATA[");
					// CDATA content is written unescaped.
					writer.print(node.getNodeValue());
					writer.print("]]>");
					break;
				}
			case Node.PROCESSING_INSTRUCTION_NODE : {
					writer.print(newline + "<?");
					writer.print(node.getNodeName());
					String data = node.getNodeValue();
					if (data != null && data.length() > 0) {
						writer.print(' ');
						writer.print(data);
					}
					writer.print("?>");
					break;
				}
			case Node.ELEMENT_NODE : {
					writer.print(newline + "<");
					writer.print(node.getNodeName());
					// Attributes are written in name order, so output does not depend on DOM
					// attribute order.
					Attr attrs[] = sortAttributes(node.getAttributes());
					for (int i = 0; i < attrs.length; i++) {
						Attr attr = attrs[i];
						String name = attr.getNodeName();
						String value = attr.getNodeValue();
						if (value.length() > 0) {
						writer.print(' ');
						writer.print(name);
						writer.print("=\"");
						writer.print(escapeXml(value));
						writer.print('"');
						}
					}
					writer.print('>');
					NodeList children = node.getChildNodes();
					if (children != null) {
						int len = children.getLength();
						for (int i = 0; i < len; i++) {
							writeNode(children.item(i), depth + 2);
						}
					}
					break;
				}
			case Node.DOCUMENT_NODE : {
					// Only the document element follows the declaration, so top-level comments or
					// instructions outside it are not written.
					writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					writeNode(
						((Document) node).getDocumentElement(),
						0);
					writer.flush();
					break;
				}
		}
		// The closing tag is always written separately, so an empty element comes out as an open
		// and close pair, never self-closed.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.print(newline + "</");
			writer.print(node.getNodeName());
			writer.print('>');
		}
		writer.flush();
	}
	/**
	 * Selection sort by String.compareTo on names, e.g. b, a, c becomes a, b, c; a null map gives
	 * an empty array.
	 */
	protected static Attr[] sortAttributes(NamedNodeMap attrs) {
		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}

		return (array);

	}
	/**
	 * Escapes only <, >, & and double quote; apostrophes pass through and null gives "".
	 */
	protected static String escapeXml(String s) 
	{
		StringBuffer str = new StringBuffer();
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<' : {
						str.append("&lt;");
						break;
					}
				case '>' : {
						str.append("&gt;");
						break;
					}
				case '&' : {
						str.append("&amp;");
						break;
					}
				case '"' : {
						str.append("&quot;");
						break;
					}
				default : {
						str.append(ch);
					}
			}
		}
		return (str.toString());
	}
	public static String base64Encode( String s ) 
	{
		try
		{ 
			Base64.Encoder encoder = Base64.getEncoder(); 
			// Encodes the UTF-8 bytes of s, so non-ASCII text round-trips through base64Decode.
			return encoder.encodeToString( s.getBytes( "UTF-8" ) ); 
		} 
		catch ( Throwable e ) 
		{ 
			throw sneakyThrow(e); 
		} 
	}
	public static String base64Decode( String s ) 
	{
		try
		{ 
			Base64.Decoder decoder = Base64.getMimeDecoder(); 
			byte[] temp = decoder.decode(s);
			return new String(temp, 0, temp.length, "UTF-8"); 
		}	 
		catch ( Throwable e ) 
		{ 
			throw sneakyThrow(e); 
		}	 
	}
	public static String encodeViewState(String s)
	{
		Base64.Encoder encoder = Base64.getEncoder(); 
		// Encodes the UTF-8 bytes of s; the encoder writes one line, with no CR or LF.
		String newStr= encoder.encodeToString( s.getBytes(StandardCharsets.UTF_8));
	
		byte[] encodeByte = newStr.getBytes();
		byte[] desByte = new byte[encodeByte.length];
	    
	    // shiftDown alternates per byte, so the first character drops by 2, the second rises by 2,
	    // and so on: "QUJD" becomes "OWHF".
	    boolean shiftDown = true;
		for(int i=0;i<encodeByte.length;i++)
		{
			if ((encodeByte[i] == 13)||(encodeByte[i] == 10))
			{
				shiftDown = true;
				continue;
			}
			if(shiftDown)
			{
				desByte[i] = (byte)(encodeByte[i]-2);
			}
			else
			{
				desByte[i] = (byte)(encodeByte[i]+2);
			}
			shiftDown = !shiftDown;
		}
		
		return new String(desByte);
	}
	
	public static String decodeViewState(String s)
	{
		try
		{
			byte[] encodeByte = s.getBytes();
			boolean shiftDown = true;
			
		    for(int i=0;i<encodeByte.length;i++)
			{
		    	if ((encodeByte[i] == 13)||(encodeByte[i] == 10))
				{
		    		shiftDown = true;
		    		continue;
				}
		
				// Shifts back as encodeViewState shifted, starting again on each line: the first
				// character up 2, the second down 2, and so on, so "OWHF" returns to "QUJD".
				if(shiftDown)
				{
					encodeByte[i] = (byte)(encodeByte[i]+2);
				}
				else
				{
					encodeByte[i] = (byte)(encodeByte[i]-2);
				}
				shiftDown = !shiftDown;
			}
		    try 
		    { 
		    	Base64.Decoder decoderDes = Base64.getMimeDecoder(); 
		        byte[] tempDes = decoderDes.decode(new String(encodeByte));
		    	
		        return new String(tempDes, StandardCharsets.UTF_8);
		    } 
		    catch ( Exception e ) 
		    { 
		        // Any Base64 failure is replaced by a fixed message and the cause is dropped.
		        throw new Exception("ExcelRequest failed to decode  HiddenField."); 
		    }	 
			
		}
		catch(Throwable xmlException)
		{
			throw sneakyThrow(xmlException);
		}
	}
	public static String readRequestValue(HttpServletRequest request) {
		try {
			ServletInputStream in = request.getInputStream();
			try {
				DocumentBuilderFactory factory=null;
		    	DocumentBuilder builder=null;
				factory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体和外部 DTD
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setXIncludeAware(false);
		    	builder =factory.newDocumentBuilder();
		   		Document doc = builder.parse(in);
				Element root = doc.getDocumentElement();
				// For a body of r containing abc the result is "abc"; a first child that is an
				// element gives null, and an empty root throws and lands in the generic error.
				Node node = root.getFirstChild();
				return node.getNodeValue();
			}
			catch(Exception e) {
		   		throw new Exception("ExcelRequest failed to parse XML ");
			}
		}
		catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * Copies in 1024-byte chunks, replacing any file at newPath; it returns true or throws, never
	 * false.
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		try {
			try {
				int byteread = 0;
				FileInputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				return true;
			} catch (Exception e) {
				throw new Exception("复制文件操作出错");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * 不经声明地重新抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Same unchecked rethrow as in ZSPDFCtrl.
		throw (T) thrown;
	}
}
