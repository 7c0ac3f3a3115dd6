/*
 * Receives one uploaded document from an HTTP request body. The constructors parse a header line
 * for file name, URL and size, decode the base64 payload into a temporary file, and parse the
 * trailing XML of form fields. Afterwards callers read the file through saveToFile, getFileBytes,
 * getFileStream or getDocStream, and each first requires receivedSize to equal the declared
 * FileSize and, for all but the no-argument saveToFile, the extension to pass FileFilter.
 * RequestFormField reads form values, close deletes the temporary file and closes the stream
 * getFileStream opened, and returnOK and showPage write marker comments to the response.
 */
package com.alvemex.ZSOfficeX;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 提供从HttpRequest接收来自网页客户端提交的文档内容的功能。
 * 
 */
public class SaveDocObj {
	private ServletInputStream inputStream;
	private String savePath;
	private String basePath;
	private String fileUrl;
	public String FileName;
	public String FileExtName;
	private String base64Data = "";
	private Document document;
	private File tempFile;
	private FileInputStream fileInputStream = null;
	/**
	 * Starts at 54 and grows by the decoded byte count of each chunk read in readFileData; every
	 * read-out method compares it with FileSize.
	 */
	private int receivedSize = 54;
	/**
	 * Comma-separated allowed extensions with their leading dot, such as .doc,.xls; an empty value
	 * allows any extension.
	 */
	public String FileFilter = "";
	public int FileSize = 0;
	protected HttpServletRequest  m_request;
	protected HttpServletResponse m_response;
	/**
	 * 构造函数
	 */
	public SaveDocObj() {

	}
    /**
     * Parsing runs at once, so the request body is consumed during construction and header or
     * payload errors surface from the constructor.
     */
    public SaveDocObj(HttpServletRequest request,HttpServletResponse response)
{
    m_request = request;
    m_response = response;
    this.parseRequest();
}
    public SaveDocObj(PageContext page)
{
    m_request = (HttpServletRequest)page.getRequest();
    m_response = (HttpServletResponse)page.getResponse();
    this.parseRequest();
}
	/**
	 * 数据处理完成后，应调用本类close方法，以便能够自动删除服务端临时文件。
	 * 
	 * @throws IOException
	 *             关闭文件流失败。
	 */
	public void close() throws IOException {
		tempFile.delete();
		if (fileInputStream != null)
			fileInputStream.close();
	}

	/**
	 * 根据原文件名自动保存文档到原目录中. 如执行成功,则返回 True.
	 * 
	 * @return boolean
	 */
	public boolean saveToFile() {
		try {
			if (receivedSize != FileSize) {
				throw new Exception("The file is not complete");
			}
			// savePath is the web root plus a directory ending in a separator, or the bare web
			// root, so the name is appended directly.
			String target = this.savePath + this.FileName;
			// Canonical paths resolve segments such as .., so a FileName that leads outside the
			// web root is refused.
			if (!SaveDocObj.isInsideDir(new File(this.basePath), new File(target))) {
				throw new Exception("The file path is not allowed");
			}
			saveToFile(target);
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 保存文档到指定文件。使用前请确认 SOAOfficeX.SaveDocObj.FileName 属性中是否包含了文件扩展名. <br>
	 * 
	 * @param filePath
	 *            文档保存的路径和文件名。
	 * @return 若保存文件成功，则返回true。
	 */
	public boolean saveToFile(String filePath) {
		try {
			if (receivedSize != FileSize) {
				throw new Exception("The file is not complete");
			}
			// Entries match whole by wrapping both sides in commas: filter .doc,.xls becomes
			// ,.doc,.xls, which contains ,.xls, but not ,.xl,.
			if (!this.FileFilter.equals("")) {
			String s = "," + this.FileFilter + ",";
			s = s.toLowerCase();
			String s1 = "," + this.FileExtName + ",";
			if (s.indexOf(s1) < 0) {
				throw new Exception(
				"The FileType "
				+ "\""
				+ this.FileExtName
				+ "\""
				+ " is not allowed by SOAOfficeX.SaveDocObj.FileFilter "
				
						);
			}
			}
			XmlSerializer.copyFile(this.tempFile.getPath(),filePath);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return true;
	}
	public void returnOK(){
		try {
			PrintWriter out;
			out=this.m_response.getWriter();
			out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public void showPage(int pagenum,int pageCount){
		try {
			PrintWriter out;
			out=this.m_response.getWriter();
			// Writes page number and page count into a fixed marker comment in the response body.
			out.print("<!--SOAOffice_ServerPage_ShowSelf_8EA6_"+String.valueOf(pagenum)+"_"+String.valueOf(pageCount)+"-->");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
	}
	private void parseRequest() {
		this.FileName = "";
		this.FileExtName = "";
		try {
			String buf = null;
			inputStream = this.m_request.getInputStream();
			// 跳过第一行，第二行含文件属性及Base64数据的开头
			buf = readLine(inputStream);
			buf = readLine(inputStream);
			// Attributes must appear in the order FileName, FileURL, FileSize, because each search
			// starts after the previous match.
			String fieldName = "<File1 dt:dt=\"bin.base64\" FileName=\"";
			int pos;
			pos = buf.indexOf(fieldName);
			if (pos < 0) {
				throw new Exception("The file data have errors!");
			}
			buf = buf.substring(pos + fieldName.length());
			pos = buf.indexOf("\"");
			this.FileName = buf.substring(0, pos);
			// The extension keeps its dot and is lowercased, so Book1.XLS gives .xls; a name with
			// no dot, or only a leading one, leaves it empty.
			if (this.FileName.lastIndexOf(".")>0){
				this.FileExtName=this.FileName.substring(this.FileName.lastIndexOf(".")).toLowerCase();
			}

			fieldName = "FileURL=\"";
			pos = buf.indexOf(fieldName);
			if (pos < 0) {
				throw new Exception("The file data have errors!");
			}
			buf = buf.substring(pos + fieldName.length());
			pos = buf.indexOf("\"");
			this.fileUrl = buf.substring(0, pos);

			fieldName = "FileSize=\"";
			pos = buf.indexOf(fieldName);
			if (pos < 0) {
				throw new Exception("The file data have errors!");
			}
			buf = buf.substring(pos + fieldName.length());
			pos = buf.indexOf("\"");
			this.FileSize = Integer.parseInt(buf.substring(0, pos));

			// Web application root on disk, forced to end in / so buildSavePath can append a
			// relative directory.
			String baseStr = this.m_request.getSession().getServletContext().getRealPath("/");
			if (!baseStr.endsWith("/"))
				baseStr += "/";
			this.basePath=baseStr;
			this.savePath=SaveDocObj.buildSavePath(this.fileUrl,baseStr);
			fieldName = "\">";
			pos = buf.indexOf(fieldName);
			if (pos < 0) {
				throw new Exception("The file data have errors!");
			}
			buf = buf.substring(pos + fieldName.length());
			// Text after the closing quote and bracket on this line is the start of the base64
			// payload, which readFileData decodes first.
			this.base64Data = buf;
			this.readFileData();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private  static byte[] concat(byte[]a, byte[] b) {  
	    byte[] c= new byte[a.length+b.length];  
	    System.arraycopy(a, 0, c, 0, a.length);  
	    System.arraycopy(b, 0, c, a.length, b.length);  
	    return c;  
	}  
    public byte[] getFileBytes(){
		try {
			if (receivedSize != FileSize) {
				throw new Exception("The file is not complete");
			}
			if (!this.FileFilter.equals("")) {
				this.FileFilter=this.FileFilter.toLowerCase();
				if (("," + this.FileFilter + ",").indexOf("," + this.FileExtName + ",")<0){
					throw new Exception(
						"The FileType "
						+ "\""
						+ this.FileExtName
						+ "\""
						+ " is not allowed by SOAOfficeX.SaveDocObj.FileFilter "
						
								);
				}
			}
	
        	byte[] result=new byte[0];
        	int size=10240; 
        	FileInputStream in=new FileInputStream(this.tempFile.getPath());
        	byte[] buf=new byte[size];
        	// Reads in 10240-byte chunks; a full chunk is appended whole and a short final one is
        	// trimmed to n bytes, so a 25000-byte file arrives as 10240, 10240 and 4520.
        	int n=in.read(buf);
        	byte[] t;
        	while (n!=-1)
        	{        		
        		if (n==size)
        		{
        			result=SaveDocObj.concat(result,buf);
        		}
        		else
        		{
        			t=new byte[n];
        			System.arraycopy(buf, 0, t, 0, n);
        			result=SaveDocObj.concat(result,t);
        		}
        		n=in.read(buf);
        	}
        	in.close();
        	return result;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
    }
	public BufferedInputStream getFileStream() {
		try {
			if (receivedSize != FileSize) {
				throw new Exception("The file is not complete");
			}
			if (!this.FileFilter.equals("")) {
				this.FileFilter=this.FileFilter.toLowerCase();
				if (("," + this.FileFilter + ",").indexOf("," + this.FileExtName + ",")<0){
					throw new Exception(
						"The FileType "
						+ "\""
						+ this.FileExtName
						+ "\""
						+ " is not allowed by SOAOfficeX.SaveDocObj.FileFilter "
						
								);
				}
			}
			BufferedInputStream fStream;
			// One stream is shared by all calls and closed by close(); each call wraps it in a new
			// BufferedInputStream.
			if (fileInputStream == null)
            {
                 fileInputStream = new FileInputStream(this.tempFile.getPath());
            }
			fStream = new BufferedInputStream(fileInputStream);
			return fStream;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public FileInputStream getDocStream() {
		try {
			if (receivedSize != FileSize) {
				throw new Exception("The file is not complete");
			}
			if (!this.FileFilter.equals("")) {
				this.FileFilter=this.FileFilter.toLowerCase();
				if (("," + this.FileFilter + ",").indexOf("," + this.FileExtName + ",")<0){
					throw new Exception(
						"The FileType "
						+ "\""
						+ this.FileExtName
						+ "\""
						+ " is not allowed by SOAOfficeX.SaveDocObj.FileFilter "
						
								);
				}
			}
			FileInputStream fStream;
			// Opens a fresh stream on every call, which the caller must close because close() does
			// not track it.
			fStream = new FileInputStream(this.tempFile.getPath());
			return fStream;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public String RequestFormField(String name){
		try {
			Node  node = null,q = null;
			Element e;     
			boolean ret=false;
			// The name is uppercased before encoding, so it matches only fields stored under the
			// uppercased, encoded name.
			String encodedName=XmlSerializer.base64Encode(name.toUpperCase());
			if (this.document != null) {
		    	e = this.document.getDocumentElement();  
		    	node = e.getFirstChild();
		    	// Skips the File1 element that begins the parsed XML; the field elements are the
		    	// children of the node that follows it.
		    	node = node.getNextSibling();
		    	q = node.getFirstChild();
		    	while (q != null)
		    	{        		
		    		if (q.getNodeType() == Node.ELEMENT_NODE)
		    		{        			
		    			if (encodedName.equals(((Element)q).getAttribute("Name")))
		    			{
		    				try
		    				{
		    					ret=true;
		    					// The value is base64 text in the element's first child; an empty
		    					// element throws here, and the method then returns an empty
		    					// string.
		    					String s=q.getFirstChild().getNodeValue();
		    					return XmlSerializer.base64Decode(s);
		    				}
		    				catch (Exception exx)
		    				{		    					
		    					break;
		    				}		    		
		    			}  
		    		}      		
		    		q = q.getNextSibling();
		    	}
			}
			// Reached when no element matched, or when document is null because parsing failed in
			// readFileData.
			if (!ret)
			{
				throw new Exception(
				"RequestFormField()"+" "+"方法失败。原因：Name参数指定的 \"" + name + 
				"\" 页面域<Input>不存在。"
						);
			}

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return "";
	}
	// 判断目标文件是否位于基目录之下
	private static boolean isInsideDir(File base, File target) throws IOException {
		String b = base.getCanonicalPath();
		String t = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /web2 from passing as inside /web.
		if (!b.endsWith(File.separator)) {
			b += File.separator;
		}
		return t.startsWith(b);
	}
	// 由文件URL的路径部分（去掉第一段）拼出服务端本地目录
	private static  String buildSavePath(String fileUrl,String realPath)
	{
		int i,p1,p2;
		String s,s1;
		p1=0;
		p2=0;
		for(i=9;i< fileUrl.length(); i++)
		{
			if (fileUrl.charAt(i)=='/')
			{
				if (p1==0)
				{
					p1=i;
				}
				p2=i;
			}
		}
		
		// That example gives s as app/docs/ and s1 as docs/ with local separators; with no slash
		// at or after index 9 both positions stay 0 and the web root itself is returned.
		s=fileUrl.substring(p1+1,p2+1);
		s1=s.substring(s.indexOf('/')+1).replace('/',File.separatorChar);
		return realPath + s1;
	}
	private static  String readLine(ServletInputStream in) {
		// Reads one byte at a time up to a carriage return, turning each byte into one char; end
		// of stream or an I/O error discards the partial line and returns an empty string.
		char cr = 13;
		String result = "";
		byte[] buf = new byte[1];
		try {
			while (in.read(buf) > 0) {
				if (buf[0] == cr) {
					// 跳过紧随的换行符
					in.read(buf);
					return result;
				}
				result += (char) buf[0];
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	private void readFileData() {
       
		try {
			// Created in the default temp directory and also marked for deletion when the JVM
			// exits.
			tempFile = File.createTempFile("~kha", null);
			tempFile.deleteOnExit();
			FileOutputStream fout = new FileOutputStream(tempFile.getPath());
			int i;
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet.
			Base64.Decoder dec = Base64.getMimeDecoder();
			// This first portion from the header line is written to the file but not added to
			// receivedSize.
			byte[] bs = dec.decode(this.base64Data);
			fout.write(bs, 0, bs.length);
			byte[] buf = new byte[74000];
			byte[] buf1 = new byte[74000];
			String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><File1>";
			boolean b = false;
			i = 74000;
			String s;
			// Base64文件数据读到'<'为止，其后为表单域XML
			while (i > 0) {
				int j = 0;
				int capacity=74000;
				while (capacity > 0 && (i = inputStream.read(buf, 0, capacity)) >= 0) {
					for (int n = 0; n < i; n++) {
						if (buf[n] == '<') {
							s = new String(buf, n, i - n);
							result += s;
							// Only bytes before '<' count: with '<' at n 30 in a 100-byte read, 30
							// bytes go to buf1 and the other 70 go to result.
							i = n;
							b = true;
							break;
						}
						buf1[j + n] = buf[n];
					}
					j = j + i;
					if (b) {
						capacity = 0;
					} else {
						// Room left in buf1: after reads of 50000 and 20000 bytes capacity is
						// 4000, and at 0 the chunk is decoded.
						capacity = 74000 - j;
					}
				}
				bs = dec.decode(new String(buf1, 0, j));
				fout.write(bs, 0, bs.length);
				this.receivedSize += bs.length;
				if (b) {
					break;
				}
			}
			fout.close();
			i = 74000;
			// Appends the rest of the stream to result in blocks of up to 74000 bytes until read
			// returns -1.
			while (i > 0) {
				int j = 0;
				int k = 74000;
				while (k > 0 && (i = inputStream.read(buf, 0, k)) >= 0) {
					for (int n = 0; n < i; n++) {
						buf1[j + n] = buf[n];
					}
					j = j + i;
					k = 74000 - j;
				}
				s = new String(buf1, 0, j);
				result += s;
			}

			try {
				ByteArrayInputStream fin = new ByteArrayInputStream(result
						.getBytes());
				DocumentBuilderFactory factory;
				DocumentBuilder builder;
				factory = DocumentBuilderFactory.newInstance();
				// DOCTYPE declarations are rejected and entity references are left unexpanded
				// while the uploaded XML is parsed.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
				builder = factory.newDocumentBuilder();
				// A parse failure is swallowed and document stays null, so RequestFormField then
				// reports every field as missing.
				this.document = builder.parse(fin);
			} catch (Exception e) {
			}
			this.inputStream.close();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
