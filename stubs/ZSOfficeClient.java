/*
 * Stand-in for the browser-side ActiveX office control's posts to the server pages. The real
 * control runs only inside Internet Explorer on Windows; this program sends what it sends, in the
 * formats of ../shared/JOBS.md, with the Java standard library alone. Run it with Java's
 * single-file launch:
 *
 *   java stubs/ZSOfficeClient.java doc URL FILE FILEURL [HTMLFOLDER] [FIELD=VALUE...]
 *   java stubs/ZSOfficeClient.java word URL REGION=VALUE... [@FIELD=VALUE...]
 *   java stubs/ZSOfficeClient.java excel URL SHEET CELL=VALUE... [A1:B2=a,b;c,d] [@FIELD=VALUE...]
 *
 * doc uploads FILE to a SaveDocURL page, or with HTMLFOLDER to a SaveHtmlURL page; word and excel
 * post the edited data to a SaveDataURL page. It prints the HTTP status and the reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class ZSOfficeClient {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: doc URL FILE FILEURL [HTMLFOLDER] [FIELD=VALUE...]"
					+ " | word URL REGION=VALUE... [@FIELD=VALUE...]"
					+ " | excel URL SHEET CELL=VALUE... [A1:B2=a,b;c,d] [@FIELD=VALUE...]");
			System.exit(2);
		}
		List<String> rest = Arrays.asList(args).subList(2, args.length);
		String body;
		switch (args[0]) {
		case "doc":
			body = upload(rest);
			break;
		case "word":
			body = post(wordXml(rest));
			break;
		case "excel":
			body = post(excelXml(rest));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + args[0]);
		}
		HttpURLConnection http = (HttpURLConnection) new URL(args[1]).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml");
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = http.getResponseCode();
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
		}
		System.out.println("HTTP " + status);
		System.out.println(new String(reply.toByteArray(), StandardCharsets.UTF_8));
	}

	/** FILE as the control uploads it: File1 with the first 72 base64 characters, the rest in lines of 72. */
	static String upload(List<String> args) throws Exception {
		File file = new File(args.get(0));
		String data = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
		List<String> fields = args.subList(2, args.size());
		String folder = "";
		if (!fields.isEmpty() && !fields.get(0).contains("=")) {
			folder = " HtmlFolder=\"" + fields.get(0) + "\"";
			fields = fields.subList(1, fields.size());
		}
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<root xmlns:dt=\"urn:schemas-microsoft-com:datatypes\"><File1 dt:dt=\"bin.base64\" FileName=\""
				+ file.getName() + "\" FileURL=\"" + args.get(1) + "\"" + folder + " FileSize=\"" + file.length() + "\">");
		for (int i = 0; i < data.length(); i += 72) {
			body.append(data, i, Math.min(data.length(), i + 72)).append("\r\n");
		}
		return body.append("</File1>").append(htmlFields(fields, "")).append("</root>").toString();
	}

	/** REGION=VALUE as DataRegion elements, then the @FIELD=VALUE form fields. */
	static String wordXml(List<String> args) {
		StringBuilder xml = new StringBuilder("<WordRequest>");
		for (String arg : args) {
			if (!arg.startsWith("@")) {
				String[] kv = arg.split("=", 2);
				xml.append("<DataRegion Name=\"").append(b64("SOA_" + kv[0])).append("\">").append(b64(kv[1])).append("</DataRegion>");
			}
		}
		return xml.append(htmlFields(args, "@")).append("</WordRequest>").toString();
	}

	/** One sheet of CELL=VALUE cells and RANGE=a,b;c,d data ranges, then the @FIELD=VALUE form fields. */
	static String excelXml(List<String> args) {
		StringBuilder xml = new StringBuilder("<ExcelRequest><Sheet Name=\"" + b64(args.get(0)) + "\">");
		for (String arg : args.subList(1, args.size())) {
			if (arg.startsWith("@")) {
				continue;
			}
			String[] kv = arg.split("=", 2);
			if (kv[0].contains(":")) {
				StringBuilder cells = new StringBuilder();
				for (String row : kv[1].split(";")) {
					cells.append(row.replace(',', '\t')).append("\r\n");
				}
				xml.append("<DataRange RangeName=\"").append(kv[0]).append("\">").append(b64(cells.toString())).append("</DataRange>");
			} else {
				xml.append("<Cell Name=\"").append(kv[0]).append("\">").append(b64(kv[1])).append("</Cell>");
			}
		}
		return xml.append("</Sheet>").append(htmlFields(args, "@")).append("</ExcelRequest>").toString();
	}

	/** The args that start with prefix, as FIELD=VALUE form fields, names upper-cased as the control sends them. */
	static String htmlFields(List<String> args, String prefix) {
		StringBuilder xml = new StringBuilder("<HTMLFields>");
		for (String arg : args) {
			if (arg.startsWith(prefix)) {
				String[] kv = arg.substring(prefix.length()).split("=", 2);
				xml.append("<Field Name=\"").append(b64(kv[0].toUpperCase())).append("\">").append(b64(kv[1])).append("</Field>");
			}
		}
		return xml.append("</HTMLFields>").toString();
	}

	/** The data post: the XML view-state encoded (base64, then each character -2/+2 alternately) as the text of one root element. */
	static String post(String xml) {
		char[] state = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)).toCharArray();
		for (int i = 0; i < state.length; i++) {
			state[i] += i % 2 == 0 ? -2 : 2;
		}
		return "<r>" + new String(state) + "</r>";
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
