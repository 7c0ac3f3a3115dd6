/*
 * Builds an XML document rooted at WordResponse that describes data regions, tables and window
 * options, then turns it into a hidden form field for the page. The open methods hand back cached
 * objects that share this document, and FillData stamps the boolean flags onto the root and
 * serializes the whole tree. ZSOfficeCtrl.assign is the caller that stores that output. FillData
 * captures the document as it stands at that call, so work done through the returned objects
 * afterwards is not in its string.
 */
package com.alvemex.ZSOfficeX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordResponse {
	private Element rootElement;
	private Document document;
	/**
	 * Caches of the objects handed out by openDataRegion, openFastTable and openTable, so a second
	 * open with the same key returns the same instance instead of creating another.
	 */
	private ArrayList dataRegions = new ArrayList();
	private ArrayList fastTables = new ArrayList();
	private ArrayList tables = new ArrayList();

	/**
	 * Each flag that is true when FillData runs becomes a root attribute with value "true"; a
	 * false flag leaves the attribute absent.
	 */
	public boolean DisableWindowDoubleClick = false;
	public boolean DisableWindowRightClick = false;
	public boolean DisableWindowSelection = false;
	public boolean FormMode = false;

	public WordResponse() {
		ByteArrayInputStream bis = null;
		try {
			String xmlstring = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<WordResponse></WordResponse>";

			// The template is plain ASCII, so the platform default charset used by getBytes cannot
			// alter it.
			bis = new ByteArrayInputStream(xmlstring.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			document = db.parse(bis);
			rootElement = document.getDocumentElement();
		} catch (Exception e) {
			// A parser failure surfaces as an unchecked exception, so callers need no throws
			// clause.
			throw sneakyThrow(new Exception("Failed to create ExcelResponse Object."));
		}
	}

	/**
	 * 定义数据区域。
	 * 
	 * @param dataRegionName
	 *            数据区域名。
	 * 
	 * @param htmlElementId
	 *            数据区域映射的 HTML 元素 ID。
	 */
	public void defineDataRegion(String dataRegionName, String htmlElementId) {
		// Names carry the SOA_ prefix and are Base64-encoded, matching the key openDataRegion
		// computes; nothing stops the same name from being defined twice, and each call adds
		// another element.
		dataRegionName = "SOA_" + dataRegionName;
		String dname = XmlSerializer.base64Encode(dataRegionName);
		String dcaption = XmlSerializer.base64Encode(htmlElementId);

		Element cellElement = document.createElement("DefineDataRegion");
		cellElement.setAttribute("Caption", dcaption);
		cellElement.setAttribute("Name", dname);
		rootElement.appendChild(cellElement);
	}

	/**
	 * 打开数据区域副本。
	 * 
	 * @param dataRegionName
	 *            数据区域名。
	 * @return WordResDataRegion 类型的数据区域副本。
	 */
	public WordResDataRegion openDataRegion(String dataRegionName) {
		WordResDataRegion dataRegion;
		String dname = "SOA_" + dataRegionName;
		dname = XmlSerializer.base64Encode(dname);

		// Searches newest first and compares against the encoded name held in Name, so for "Total"
		// the key is the Base64 of "SOA_Total".
		for (int i = dataRegions.size() - 1; i >= 0; i--) {
			dataRegion = (WordResDataRegion) dataRegions.get(i);
			if (dname.equals(dataRegion.Name)) {
				return dataRegion;
			}
		}

		// On a miss the new region receives the shared document and root element and is cached for
		// later lookups.
		dataRegion = new WordResDataRegion(document, rootElement, dname);
		dataRegions.add(dataRegion);
		return dataRegion;
	}

	/**
	 * Attributes set here stay on the root, so clearing a flag and calling again still emits it.
	 */
	protected String FillData() {
		if (DisableWindowDoubleClick) {
			rootElement.setAttribute("DisableWindowDoubleClick", "true");
		}
		if (DisableWindowRightClick) {
			rootElement.setAttribute("DisableWindowRightClick", "true");
		}
		if (DisableWindowSelection) {
			rootElement.setAttribute("DisableWindowSelection", "true");
		}

		if (FormMode) {
			rootElement.setAttribute("FormMode", "true");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer cw = new XmlSerializer(bos);
		cw.writeNode(document);

		// The serialized bytes are decoded as UTF-8, the encoding the template declares, before
		// encodeViewState packs them into the __VIEWSTATEFDOC value.
		String strxml = new String(bos.toByteArray(), StandardCharsets.UTF_8);

		String html = "<input type=\"hidden\" name=\"__VIEWSTATEFDOC\" "
				+ "value=\"" + XmlSerializer.encodeViewState(strxml) + "\" "
				+ "/>";

		return html;
	}

	/**
	 * 打开表格。
	 * 
	 * @param tblIndex
	 *            表格索引。
	 * @return WordResTable 类型的表格。
	 */
	public WordResTable openTable(int tblIndex) {
		WordResTable table;

		// Lookup by index returns the existing table; only a miss creates one bound to the
		// document.
		if (tables.size() > 0) {
			for (int i = tables.size() - 1; i >= 0; i--) {
				table = (WordResTable) tables.get(i);
				if (table.getIndex() == tblIndex) {
					return table;
				}
			}
		}
		table = new WordResTable(document, tblIndex);
		tables.add(table);
		return table;
	}

	/**
	 * 打开快速表格。
	 * 
	 * @param tblIndex
	 *            表格索引。
	 * @param formatRange
	 *            要写入数据的格式区域（如 "A2:E3"）。
	 * @return WordResFastTable 类型的快速表格。
	 */
	public WordResFastTable openFastTable(int tblIndex,
			String formatRange) {
		WordResFastTable table;

		if (fastTables.size() > 0) {
			for (int i = fastTables.size() - 1; i >= 0; i--) {
				table = (WordResFastTable) fastTables.get(i);
				if (table.Index == tblIndex) {
					return table;
				}
			}
		}

		// formatRange is used only on creation: reopening index 2 with a different range returns
		// the first table unchanged.
		table = new WordResFastTable(document, tblIndex,
				formatRange);
		fastTables.add(table);
		return table;
	}

	/** 抛出异常而无需在方法签名中声明受检异常。 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked exception escapes
		// without a throws clause; the return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
