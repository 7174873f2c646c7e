/*
 * Stand-in for an ESRI geocode server, on loopback. Each DIR/NAME.csv is the locator NAME, served
 * over SOAP at /arcgis/services/NAME/GeocodeServer; the catalog at /arcgis/services lists them. A
 * CSV row (past # comments and the header) is a street segment: street,from,to,city,state,zip,x1,y1,x2,y2, its
 * house numbers from..to running from (x1,y1) to (x2,y2).
 *
 * Usage: GeocodeServer --port N --data DIR [--user NAME:PASSWORD] [--srid N]
 */
package geocodeserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeocodeServer {
	private static final String ROOT = "/arcgis/services";
	private static final String FIELDS = "<Field name=\"status\" type=\"0\" length=\"1\" precision=\"0\"/>"
			+ "<Field name=\"x\" type=\"2\" length=\"0\" precision=\"0\"/>"
			+ "<Field name=\"y\" type=\"2\" length=\"0\" precision=\"0\"/>"
			+ "<Field name=\"score\" type=\"1\" length=\"3\" precision=\"0\"/>"
			+ "<Field name=\"match_addr\" type=\"0\" length=\"120\" precision=\"0\"/>";

	private final HttpServer server;
	private final File data;
	private final String credentials;
	private final int srid;

	/** Starts serving DIR on the loopback port (0 takes a free one); user is NAME:PASSWORD or null. */
	public GeocodeServer(int port, File data, String user, int srid) throws IOException {
		this.data = data;
		this.credentials = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
		this.srid = srid;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "");
				return;
			}
			String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
			String[] parts = path.substring(ROOT.length()).split("/");
			File locator = new File(data, (parts.length == 3 ? parts[1] : "") + ".csv");
			boolean catalog = path.equals(ROOT);
			if (!catalog && !(parts.length == 3 && parts[2].equals("GeocodeServer") && locator.isFile())) {
				answer(exchange, 404, "");
				return;
			}
			Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagName("soap:Body").item(0);
			Node operation = request.getFirstChild();
			while (operation != null && operation.getNodeType() != Node.ELEMENT_NODE) {
				operation = operation.getNextSibling();
			}
			String name = operation == null ? "" : operation.getNodeName();
			String body;
			if (catalog && name.equals("GetServiceDescriptions")) {
				body = catalog();
			} else if (!catalog && name.equals("GetResultFields")) {
				body = FIELDS;
			} else if (!catalog && name.equals("GetSpatialReference")) {
				body = "<SRID>" + srid + "</SRID>";
			} else if (!catalog && name.equals("GeocodeAddresses")) {
				body = geocode(segments(locator), ((Element) operation).getElementsByTagName("Address"));
			} else {
				fault(exchange, "Unknown operation " + name + " at " + path);
				return;
			}
			answer(exchange, 200, "<" + name + "Response>" + body + "</" + name + "Response>");
		} catch (Exception e) {
			fault(exchange, "Bad request: " + e);
		}
	}

	private String catalog() {
		StringBuilder body = new StringBuilder();
		String[] names = data.list();
		Arrays.sort(names);
		for (String file : names) {
			if (file.endsWith(".csv")) {
				body.append("<Service name=\"").append(file.substring(0, file.length() - 4)).append("\" type=\"GeocodeServer\"/>");
			}
		}
		return body.toString();
	}

	/** The locator's street segments: its lines past # comments and the header. */
	private static List<String> segments(File locator) throws IOException {
		List<String> lines = new ArrayList<String>(Files.readAllLines(locator.toPath()));
		lines.removeIf(line -> line.startsWith("#") || line.startsWith("street,"));
		return lines;
	}

	/** One Result per Address: the segment whose street, city, state (and zip, when given) match. */
	private static String geocode(List<String> segments, NodeList addresses) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < addresses.getLength(); i++) {
			Element address = (Element) addresses.item(i);
			String[] street = address.getAttribute("Address").trim().split("\\s+", 2);
			String zip = address.getAttribute("Zip").trim();
			String result = "<Result status=\"U\"/>";
			if (street.length < 2 || !street[0].matches("\\d+")) {
				body.append(result);
				continue;
			}
			for (String line : segments) {
				String[] s = line.split(",");
				if (!same(street[1], s[0]) || !same(address.getAttribute("City"), s[3])
						|| !same(address.getAttribute("State"), s[4]) || !(zip.isEmpty() || zip.equals(s[5]))) {
					continue;
				}
				int number = Integer.parseInt(street[0]), from = Integer.parseInt(s[1]), to = Integer.parseInt(s[2]);
				if (number < from || number > to) {
					continue;
				}
				double t = from == to ? 0 : (number - from) / (double) (to - from);
				double x = Double.parseDouble(s[6]) + t * (Double.parseDouble(s[8]) - Double.parseDouble(s[6]));
				double y = Double.parseDouble(s[7]) + t * (Double.parseDouble(s[9]) - Double.parseDouble(s[7]));
				// Matching here is exact, apart from case and spaces, and the first fitting
				// segment wins, scored 100 with a zip or 80 without, and never tied; an ESRI
				// locator matches fuzzily, scores each candidate by how closely it matches, and
				// can report a tie.
				result = "<Result status=\"M\" x=\"" + x + "\" y=\"" + y + "\" score=\"" + (zip.isEmpty() ? 80 : 100)
						+ "\" match_addr=\"" + number + " " + s[0] + ", " + s[3] + ", " + s[4] + ", " + s[5] + "\"/>";
				break;
			}
			body.append(result);
		}
		return body.toString();
	}

	private static boolean same(String a, String b) {
		return a.replaceAll("\\s+", "").toLowerCase(Locale.ROOT).equals(b.replaceAll("\\s+", "").toLowerCase(Locale.ROOT));
	}

	private static void fault(HttpExchange exchange, String message) throws IOException {
		answer(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body.isEmpty() ? "" : "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 0, srid = 4326;
		String data = null, user = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--data": data = args[i + 1]; break;
			case "--user": user = args[i + 1]; break;
			case "--srid": srid = Integer.parseInt(args[i + 1]); break;
			default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (data == null) {
			System.err.println("Usage: GeocodeServer --port N --data DIR [--user NAME:PASSWORD] [--srid N]");
			System.exit(2);
		}
		GeocodeServer server = new GeocodeServer(port, new File(data), user, srid);
		System.out.println("Geocode server on http://127.0.0.1:" + server.getPort() + ROOT);
	}
}
