/*
 * Stand-in for the question bank server that DownloadActivity reads, which can't be had here.
 * It answers /Index/GetQuestionListXMLByCount?Chapter=N&Count=M with at most M questions of
 * chapter N from its own store, questions.xml beside this file, and /images/<name> with the bytes
 * of images/<name>. The app's URL stays; the JVM's http.proxyHost and http.proxyPort point it here.
 * Run by itself from the project root: java stubs/questionbank/QuestionBankServer.java [port]
 */
package questionbank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QuestionBankServer {
	static final File FOLDER = new File("stubs/questionbank");

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Question bank stub on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", QuestionBankServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			if (path.equals("/Index/GetQuestionListXMLByCount"))
				body = questionList(query(exchange.getRequestURI().getRawQuery()));
			else if (path.startsWith("/images/")) {
				File image = new File(new File(FOLDER, "images"), new File(path).getName());
				if (image.isFile())
					body = Files.readAllBytes(image.toPath());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		exchange.close();
	}

	static Map<String, String> query(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		return result;
	}

	/** The store's Subjects whose ChapterList names the chapter, at most Count of them. */
	static byte[] questionList(Map<String, String> query) throws Exception {
		String chapter = query.get("Chapter");
		int count = Integer.parseInt(query.getOrDefault("Count", "100"));
		Document store = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(FOLDER, "questions.xml"));
		Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = answer.createElement("SubjectList");
		answer.appendChild(root);
		NodeList subjects = store.getElementsByTagName("Subject");
		for (int i = 0; i < subjects.getLength() && root.getChildNodes().getLength() < count; i++) {
			Element subject = (Element) subjects.item(i);
			NodeList chapters = ((Element) subject.getElementsByTagName("ChapterList").item(0))
					.getElementsByTagName("Id");
			for (int j = 0; j < chapters.getLength(); j++)
				if (chapters.item(j).getTextContent().equals(chapter)) {
					root.appendChild(answer.importNode(subject, true));
					break;
				}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
		return out.toByteArray();
	}
}
