/*
 * Holds display settings for a browser-side PDF viewer control and turns them into an HTML
 * fragment. The constructor builds an XML document holding only an empty root element. webOpen
 * then appends one child for each setting that differs from its default, plus a WebOpen element
 * carrying the file name, and it does this only once per instance. getDocumentView serializes that
 * document through XmlSerializer and encodes it into a hidden input. It follows the input with an
 * object tag whose codebase carries a version read from the .ocx file in WEB-INF/lib, so webOpen
 * must run before getDocumentView for the settings to appear.
 */
package com.alvemex.ZSOfficeX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ZSPDFCtrl控件配置类，用于配置ZSPDFCtrl控件的菜单、边框以及标题栏显示
 */
public class ZSPDFCtrl 
{
	/**
	* 控件的边框样式；默认值为 1
	*/
	public int BorderStyle;
	/**
	 * 控件的主界面风格；默认值为 0
	 */
	public int MainStyle;
	/**
	 * 控件上端菜单栏的可见性；true表示显示；false表示隐藏
	 */
	public boolean Menubar;
	/**
	 * 控件顶端标题栏的可见性；true表示显示；false表示隐藏
	 */
	public boolean Titlebar;
	/**
	 *  指定ZSPDF ActiveX控件使用的服务端地址
	 */
	public String ServerURL;
	/**
	 *  设置文本是否可以被复制
	 */
	public boolean CanCopy;
	/**
	 *  设置ZSPDF ActiveX控件标题栏显示内容
	 */
	public String Caption;
    /**
     * True until the first webOpen call, so field changes made after that call never reach the
     * XML.
     */
    private boolean pendingWrite;
    /**
     * Built in the constructor; the exception there is swallowed, so this stays null if parsing
     * fails.
     */
    private Document document;
    private Element root;
    /**
     * Written straight after the hidden input in getDocumentView; the shown code only ever sets it
     * to "".
     */
    private String hiddenHtml;
	/**
	 * 构造ZSPDFCtrl控件配置信息类
	 */
    public ZSPDFCtrl() 
    {
    	pendingWrite = true;
    	hiddenHtml = "";
    	BorderStyle = 1;
    	MainStyle = 0;
    	Menubar = true;
    	Titlebar = true;
    	ServerURL = "";
    	CanCopy = true;
    	Caption = "";
    	try 
    	{
    		// The GB2312 declaration is not carried into output: XmlSerializer always writes a
    		// UTF-8 declaration for a document node.
    		String str = "<?xml version=\"1.0\" encoding=\"GB2312\"?><ZSPDFCtrl></ZSPDFCtrl>";
	        ByteArrayInputStream input = new ByteArrayInputStream(str.getBytes());
	        DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        document = builder.parse(input);
	        root = document.getDocumentElement();
    	}
        catch(Exception e)
        {
        }
    }
    /**
     * Scans the file's tail for a fixed byte pattern and returns the bytes after it up to the
     * first byte equal to endflag[0], or to the end of the bytes read. Spaces and zero bytes are
     * dropped and each kept byte is cast straight to a char, so bytes '1',0,',',0,'2',0 give "1,2";
     * returns "" when nothing matches.
     */
    private static String readOcxVersion(String filepath,long filelen) throws IOException
    {
        String version = "";
        byte[] verbytes = {0x50,0,0x72,0,0x6F,0,0x64,0,0x75,0,0x63,0,0x74,0,0x56,0,0x65,0,0x72,0,0x73,0,0x69,0,0x6F,0,0x6E,0,0,0};
        byte[] endflag = {0x44,0,0,0};
        
        //读取字节
        InputStream is = new FileInputStream(filepath);
        // The long length is cast to int before subtracting; a 50000-byte file skips 30000 bytes
        // so only the last 20000 are examined.
        int iSkip = (int) filelen - 20000;
        is.skip(iSkip);
        
        int cBuff = 20000;
        byte[] b = new byte[cBuff];
        // At most 19990 bytes are read in one call; a read of -1 at end of file means the loop
        // below never runs.
        int readlen = is.read(b,0,cBuff-10);
        boolean found = false;
        
        for (int i=0; i<readlen; i++)
        {
        	if(b[i] == verbytes[0])
        	{
        		int j = 0;
        		// j counts matched pattern bytes while i advances with it; the match ends after 29
        		// of the pattern's bytes.
        		while(b[i] == verbytes[j])
        		{
        			j++;
        			i++;
        			if (j == 29)
        			{
        				String sfind = "";
        				while(i < readlen && b[i] != endflag[0])
        				{
        					if ((b[i] != 32) && (b[i] != 0))
        					{
        						sfind += (char)b[i];
        					}
        					i++;
        				}
        				found = true;
        				version = sfind;
        				break;
        			}
        		}
        		if(found)
        		{
        			break;
        		}
        	}
        }
        
        //关闭文件
        is.close();
        return version;
    }

	/**
	 * 配置该ZSPDFCtrl控件，将会在HTML页面生成HTML代码
	 * @param id　ZSPDFCtrl控件的ID值。
	 * @param request 由Web服务器发送的 HttpServletRequest 对象
	 * @return Web页面生成代码
	 * @throws Exception 如果在生成HTML代码时出错，则抛出异常
	 */
    public String getDocumentView(String id,HttpServletRequest request)
    {
        try
        {
        String version = "", baseurl = "";
        baseurl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";

        String targetPath =request.getSession().getServletContext().getRealPath("/");
        // A trailing slash is guaranteed so the relative WEB-INF path concatenates correctly.
        if(!targetPath.endsWith("/")){
        	targetPath += "/";
        }
        String filename = targetPath + "WEB-INF/lib/ZSPDF.ocx";
		File file = new File(filename);
		if(file.exists()){
			version=readOcxVersion(filename,file.length()); 
			if (version.equals("")) 
			{
				// Keeps the codebase version four-part when no version bytes were found.
				version = "0,0,0,0";
			}
		}
		else
		{
			throw new Exception("找不到文件 \""+filename+"\"。请拷贝 ZSPDF.ocx 到此处。");
		}
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XmlSerializer ser = new XmlSerializer(stream);
        ser.writeNode(document);
        String html = stream.toString("UTF-8");
        // The serialized settings XML travels in the __VIEWSTATEPCTRL hidden field after the
        // shifted Base64 of encodeViewState.
        html = "<input type=\"hidden\" name=\"__VIEWSTATEPCTRL\" value=\"" + XmlSerializer.encodeViewState(html) + "\" />" + hiddenHtml + "\r\n\r\n";
        // id and the codebase URL go through escapeXml so a quote in them cannot end the
        // attribute.
        html += "<object id=\"" + XmlSerializer.escapeXml(id) + "\" codebase=\"" + XmlSerializer.escapeXml(baseurl + "zspdf.ocx#version=" + version) + "\"";
        html += " height=\"100%\" width=\"100%\"";
        html += " classid=\"clsid:DD2F5BB5-1E28-468a-860B-3F21F05E307C\" data=\"\" VIEWASTEXT>";

        html += "<div align=center style=\"color:red;\">本机尚未安装示例办公组件，请安装浏览器上方黄色提示条或弹出提示框中的示例办公组件。</div>";

        html += "</object>\r\n";
        return html;
        }
        catch(Throwable t)
        {
        	// Rethrows any Throwable, including checked ones such as the missing-file Exception,
        	// without wrapping it.
        	throw sneakyThrow(t);
        }
    }
	
	/**
	 * 该方法用于配置ZSPDFCtrl控件在用户浏览器中打开PDF文件
	 * @param fileName 指定要在浏览器中打开的PDF文件的存储路径
	 */
    public void webOpen(String fileName)
    {
        if (pendingWrite)
        {
        	pendingWrite = false;
            // Each setting is written only when it differs from the constructor default, so
            // BorderStyle=2 with everything else unchanged yields just a BorderStyle element with
            // text 2, then WebOpen.
            if (BorderStyle != 1)
            {
            	Element node = document.createElement("BorderStyle");
            	node.appendChild(document.createTextNode(String.valueOf(BorderStyle)));
            	root.appendChild(node);
            }
            if (MainStyle != 0)
            {
            	Element node = document.createElement("MainStyle");
            	node.appendChild(document.createTextNode(String.valueOf(MainStyle)));
            	root.appendChild(node);
            }
            if (!Titlebar)
            {
            	Element node = document.createElement("Titlebar");
            	node.appendChild(document.createTextNode("0"));
            	root.appendChild(node);
            }
            if (!Menubar)
            {
            	Element node = document.createElement("Menubar");
            	node.appendChild(document.createTextNode("0"));
            	root.appendChild(node);
            }
            if (!"".equals(ServerURL))
            {
            	Element node = document.createElement("ServerURL");
            	node.appendChild(document.createTextNode(ServerURL));
            	root.appendChild(node);
            }
            if (!CanCopy)
            {
            	Element node = document.createElement("CanCopy");
            	node.appendChild(document.createTextNode("0"));
            	root.appendChild(node);
            }
            if (!"".equals(Caption))
            {
            	Element node = document.createElement("Caption");
            	// The caption is stored as Base64 of its UTF-8 bytes.
            	node.appendChild(document.createTextNode(XmlSerializer.base64Encode(Caption)));
            	root.appendChild(node);
            }
        	Element node = document.createElement("WebOpen");
        	// XmlSerializer omits empty attribute values, so an empty fileName yields a bare
        	// WebOpen element.
        	node.setAttribute("FileName", fileName);
            root.appendChild(node);
        }
    }

    /**
     * 不经声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
