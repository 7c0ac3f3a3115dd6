/*
 * Reads a posted document whose second body line carries a File1 tag with FileName, FileURL and
 * HtmlFolder attributes followed by base64 text, and turns it into a file on disk or a byte array.
 * The constructors run init, which consumes the first two lines of the request body, pulls out the
 * attributes, maps FileURL onto a directory under the web application's real path, and keeps the
 * rest of that line as the first base64 chunk. saveToFile or getFileBytes then decodes that chunk
 * and keeps reading the body in blocks until a '<' or the end of the stream. Both read the one
 * request stream, so only the first of them sees the remaining data.
 */
package com.alvemex.ZSOfficeX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Base64;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Receives an HTML document posted as base64 data and saves it.
 */
public class SaveHtmlObj
{
   
    /**
     * Comma-separated list of allowed extensions, matched against fileType with its leading dot,
     * for example ".htm,.html"; an empty list turns the check off.
     */
    public String FileFilter = "";

    private String fileName;
    /**
     * Extension set by init, including its leading dot, which is the form the FileFilter entries
     * must use.
     */
    private String fileType;
    /**
     * Subfolder from the HtmlFolder attribute; saveToFile creates it under the target path.
     */
    private String htmlFolder = "";
    /**
     * Target directory for saveToFile(), built by buildSavePath; it always ends with a slash
     * because rootDir does and the appended part is empty or ends with one.
     */
    private String savePath;
    private String fileUrl;
    /**
     * Request body, left by init just after the second line; both read loops continue from there.
     */
    private ServletInputStream inputStream;
    /**
     * Base64 text that shared the second line with the File1 tag; it is decoded and written before
     * the streamed remainder.
     */
    private String base64Data = "";
    protected HttpServletRequest m_request;
    protected HttpServletResponse m_response;

    public SaveHtmlObj()
    {
    }

    /**
     * Parses the request body at once; a malformed header makes construction fail with the
     * original exception.
     */
    public SaveHtmlObj(HttpServletRequest request, HttpServletResponse response)
    {
        m_request = request;
        m_response = response;
        init();
    }

    /**
     * Same as the request constructor, taking request and response from the JSP page context.
     */
    public SaveHtmlObj(PageContext pageContext)
    {
        m_request = (HttpServletRequest) pageContext.getRequest();
        m_response = (HttpServletResponse) pageContext.getResponse();
        init();
    }

    /**
     * Rejects a mapped directory with a ".." segment, then writes the file; it returns true or
     * throws. The message quotes FileURL because savePath is derived from it.
     */
    public boolean saveToFile()
    {
        // savePath is null only when init never ran, as with the no-argument constructor.
        if (savePath != null && hasParentSegment(savePath))
            throw new IllegalArgumentException("Invalid FileURL \"" + fileUrl + "\"");
        saveToFile(savePath);
        return true;
    }

    /**
     * Writes the decoded document to path + [htmlFolder/] + fileName and returns true; every
     * failure, checked or not, is rethrown unchanged. Names are appended by plain concatenation,
     * so path must already end with a separator; path itself is used as given.
     */
    public boolean saveToFile(String path)
    {
        try
        {
            if (FileFilter.equals("") == false)
            {
                // Wrapping both sides in commas makes the match whole-entry: a FileFilter of
                // ".htm,.html" gives ",.htm,.html,", which contains ",.htm," but not ",.ht,". Only
                // this copy is lower-cased; the field keeps its case.
                String fields = "," + FileFilter + ",";
                if (fields.toLowerCase().indexOf("," + fileType + ",") < 0)
                    throw new Exception(
                            "The FileType \""
                                    + fileType
                                    + "\" is not allowed by SOAOfficeX.SaveDocObj.FileFilter ");
            }
            // Refuses a file name or folder that would climb above path through a parent segment.
            if (hasParentSegment(fileName) || hasParentSegment(htmlFolder))
                throw new Exception("Invalid FileName \"" + fileName
                        + "\" or HtmlFolder \"" + htmlFolder + "\"");
            
            File htmlFile;
            String filePath="";
            if (htmlFolder.equals(""))
            {
                filePath=path+fileName;
            }
            else
            {
                
                htmlFile=new File(path+htmlFolder);
                if(htmlFile.exists()==false)
                {
                    // mkdir creates only the last directory level and its result is not checked,
                    // so a failure shows up when FileOutputStream opens the file.
                    htmlFile.mkdir();
                }
                filePath=path+htmlFolder+"/"+fileName;
                htmlFolder=htmlFolder+"/";
            }
            FileOutputStream fs = new FileOutputStream(filePath);
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped base64 text decodes as one run.
            Base64.Decoder decoder = Base64.getMimeDecoder();
            byte[] data = decoder.decode(this.base64Data);
            fs.write(data, 0, data.length);

            // Each outer pass gathers up to 74000 bytes in dataBuffer, decodes them and writes the
            // result before reading the next block.
            byte[] dataBuffer = new byte[74000];
            byte[] buffer = new byte[74000];
            int length = 0;
            int nCount = 74000;
            int readCount = 74000;
            boolean endData = false;
            // read until the stream ends or a '<' closes the base64 data
            while (readCount > 0)
            {
                nCount = 74000;
                length = 0;
                // read can return fewer bytes than asked, so this loop keeps asking for the
                // unfilled tail until the block is full, a '<' appears or read returns -1.
                while (nCount > 0)
                {
                    // buffer is always filled from offset 0 and copied into dataBuffer at the
                    // running length.
                    readCount = inputStream.read(buffer, 0, nCount);
                    if (readCount >= 0)
                    {
                        endData = false;
                        for (int i = 0; i < readCount; i++)
                        {

                            if (buffer[i] == '<')
                            {
                                // Cutting readCount to the bytes before the '<' keeps the closing
                                // tag and everything after it out of the decoded data.
                                readCount = i;
                                endData = true;
                                break;
                            }
                            dataBuffer[length + i] = buffer[i];
                        }
                        length += readCount;
                        if (endData)
                            nCount = 0;
                        else
                            nCount = 74000 - length;
                    } else
                        break;
                }
                // A block ended by a '<' or by the end of the stream may be shorter than 74000; if
                // read returns -1 at once, length is 0 and an empty array is written.
                data = decoder.decode(new String(dataBuffer, 0, length));
                fs.write(data, 0, data.length);
                if (endData)
                    break;
            }
            fs.close();
            inputStream.close();
            return true;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes a fixed marker comment into the response body as the success reply.
     */
    public void returnOK()
    {
        try
        {
            PrintWriter out = m_response.getWriter();
            out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses the header of the posted body; a missing attribute or quote is rethrown unchanged.
     */
    private void init()
    {
        try
        {
            fileName = "";
            String fullLine = "";
            inputStream = m_request.getInputStream();
            // The first line is discarded; the File1 tag must be on the second line, or the method
            // fails.
            String line = readLine(inputStream);
            line = readLine(inputStream);
            int pos = 0;
            String temp = "<File1 dt:dt=\"bin.base64\" FileName=\"";
            // Each attribute is searched in the text left after the previous one, so FileName,
            // FileURL and HtmlFolder must come in that order. Example: FileName="a.htm"
            // FileURL="..." HtmlFolder="">QUJD gives fileName a.htm, an empty htmlFolder and
            // base64Data QUJD.
            pos = line.indexOf(temp);
            if (pos < 0)
                throw new Exception("The file data have errors!");
            fullLine = line.substring(pos + temp.length());
            pos = fullLine.indexOf("\"");
            // If the closing quote is missing, indexOf returns -1 and substring throws, which init
            // rethrows.
            fileName = fullLine.substring(0, pos);

            // file extension, lower-cased; "" when the name has no dot
            int fi=fileName.lastIndexOf(".");
            fileType= fi < 0 ? "" : fileName.substring(fi).toLowerCase();
            
            // FileURL
            String str="FileURL=\"";
            pos = fullLine.indexOf(str);
            if (pos < 0)
                throw new Exception("The file data have errors!");
            fullLine = fullLine.substring(pos + str.length());
            pos = fullLine.indexOf("\"");
            fileUrl = fullLine.substring(0, pos);
            
            // HtmlFolder
            str="HtmlFolder=\"";
            pos = fullLine.indexOf(str);
            if (pos < 0)
                throw new Exception("The file data have errors!");
            fullLine = fullLine.substring(pos + str.length());
            pos = fullLine.indexOf("\"");
            htmlFolder = fullLine.substring(0, pos);
            
            // getRealPath("/") gives the web application's root on disk; the slash added below
            // lets buildSavePath append a relative directory.
            String realDir=m_request.getSession().getServletContext().getRealPath("/");
            if (!realDir.endsWith("/"))
                realDir += "/";
            savePath=buildSavePath(fileUrl,realDir);
           
            str="\">";
            pos = fullLine.indexOf(str);
            if (pos < 0)
                throw new Exception("The file data have errors!");
            fullLine = fullLine.substring(pos + str.length());
            // Only the rest of this line is kept here; the remaining base64 text is still in
            // inputStream.
            base64Data = fullLine;
        }
        catch (Exception ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * 获取文档数据的字节数组。
     */
    public byte[] getFileBytes()
    {
        // Returns the decoded document as one array instead of writing a file, using the same
        // filter and read loop as saveToFile(String). Unlike that method it lower-cases the
        // FileFilter field itself, and it checks neither fileName nor htmlFolder, since nothing is
        // written to disk.
        try
        {
            if (FileFilter.equals("") == false)
            {
                FileFilter = FileFilter.toLowerCase();
                if (("," + FileFilter + ",").indexOf("," + fileType + ",") < 0)
                    throw new Exception(
                            "The FileType \""
                                    + fileType
                                    + "\" is not allowed by SOAOfficeX.SaveDocObj.FileFilter ");
            }

            Base64.Decoder decoder = Base64.getMimeDecoder();
            byte[] data = decoder.decode(base64Data);

            // The head chunk gets its own array, which each later block replaces with a larger
            // one.
            byte[] fileBuffer = new byte[data.length];
            System.arraycopy(data, 0, fileBuffer, 0, data.length);

            byte[] dataBuffer = new byte[74000];
            byte[] buffer = new byte[74000];
            int length = 0;
            int nCount = 74000;
            int readCount = 74000;
            boolean endData = false;
            // read until the stream ends or a '<' closes the base64 data
            while (readCount > 0)
            {
                nCount = 74000;
                length = 0;
                while (nCount > 0)
                {
                    readCount = inputStream.read(buffer, 0, nCount);
                    if (readCount >= 0)
                    {
                        endData = false;
                        for (int i = 0; i < readCount; i++)
                        {
                            if (buffer[i] == '<')
                            {
                                readCount = i;
                                endData = true;
                                break;
                            }
                            dataBuffer[length + i] = buffer[i];
                        }
                        length += readCount;
                        if (endData)
                            nCount = 0;
                        else
                            nCount = 74000 - length;
                    } else
                        break;
                }

                data = decoder.decode(new String(dataBuffer, 0, length));
                // Each block allocates an array of old plus new length and copies both in: a
                // 100-byte head followed by blocks decoding to 55500 and 300 bytes yields arrays
                // of 55600, then 55900 bytes.
                byte[] oldBuffer = fileBuffer;
                fileBuffer = new byte[oldBuffer.length + data.length];
                System.arraycopy(oldBuffer, 0, fileBuffer, 0, oldBuffer.length);
                System.arraycopy(data, 0, fileBuffer, oldBuffer.length,
                        data.length);
                if (endData)
                    break;
            }
            return fileBuffer;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }

    }
    
    /**
     * Maps the URL's directory, minus its first path segment, onto the root directory.
     */
    private static String buildSavePath(String fullurl,String rootDir)
    {
        // Takes everything between the first slash found from index 9 and the last slash, then
        // drops the first segment of that.
        int index=0;
        int pre_index=0;
        int last_index=0;
        String dir="";

        // start scanning after the "http(s)://" scheme
        index = 9;
        // Example: for a URL whose path after the host is /app/docs/a/f.htm, the first slash is
        // the one after the host and the last is before f.htm, so dir becomes "app/docs/a/" and
        // then "docs/a/".
        while (index < fullurl.length())
        {
            if (fullurl.charAt(index) == '/')
            {
                if (pre_index == 0)
                    pre_index = index;
                last_index = index;
            }
            index++;
        }
        // With no slash past index 9, both indexes stay 0, dir is "" and the result is rootDir
        // itself; a path of /app/f.htm gives rootDir too, since dir "app/" loses its only segment.
        dir = fullurl.substring(pre_index+1, last_index+1);
        index=dir.indexOf('/');
        dir = dir.substring(index+1);
        return rootDir + dir;
    }
    
    // true if any path segment of the value is ".."
    private static boolean hasParentSegment(String value)
    {
        // Splitting on slash and backslash and trimming each part matches forms such as "a\..\b"
        // and "a/ .. /b"; a segment such as "..x" does not match.
        for (String part : value.split("[/\\\\]"))
        {
            if (part.trim().equals(".."))
                return true;
        }
        return false;
    }

    /**
     * 读取一行数据。
     */
    private static String readLine(ServletInputStream stream)
    {
        // Reads one byte at a time and casts each byte to a char, so multi-byte UTF-8 text in the
        // line comes out as separate chars. At end of stream, or on an I/O error, the partial line
        // is dropped and "" is returned.
        String result = "";
        byte[] buffer = new byte[1];
        try
        {
            while (true)
            {
                if (stream.read(buffer) <= 0)
                {
                    result = "";
                    break;
                }
                if (buffer[0] == 13)
                {
                    // Consumes the byte after the carriage return, expected to be the line feed,
                    // without checking it.
                    stream.read(buffer);
                    break;
                }
                result += (char) buffer[0];
            }

        }
        catch (Exception ex)
        {
            result = "";
        }
        return result;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at run time, so checked exceptions pass through
        // undeclared; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
