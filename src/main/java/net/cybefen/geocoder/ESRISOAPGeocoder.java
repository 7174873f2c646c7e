/*
 * Speaks to an ESRI GeocodeServer over SOAP: every service operation goes through call, which
 * posts one envelope and hands back the operation's response element for the caller to read.
 * geocodeAddresses first asks for the result fields, then sends the stored address list as one
 * batch and turns each Result element into a map of typed values, pairing results with addresses
 * by position. The endpoint is the only state that changes: dispose clears it, and a null endpoint
 * makes every later service call fail through endpoint().
 */
package net.cybefen.geocoder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Geocodes through an ESRI GeocodeServer SOAP endpoint. Each operation is one SOAP 1.1 request
 * posted over HTTP, carrying Basic credentials when a username is set; ESRIEngineGeocoder shares
 * this wire.
 */
public class ESRISOAPGeocoder implements IGeocoder {
	/**
	 * Sets the order of the attributes written for each address; a key the GeoAddress lacks is
	 * written as an empty attribute.
	 */
	private static final String[] ADDRESS_KEYS = { "Address", "City", "State", "Zip", "Zip4", "Country" };

	/** The GeocodeServer endpoint; null once disposed, or for the engine until it attaches to a locator. */
	protected String endpoint;
	private final String username;
	private final String password;
	/**
	 * Starts empty, so a batch sent before setAddressList holds no addresses and must get no
	 * Result back.
	 */
	private List<GeoAddress> addresses = new ArrayList<GeoAddress>();

	public ESRISOAPGeocoder(String url) {
		this(url, null, null);
	}

	protected ESRISOAPGeocoder(String endpoint, String username, String password) {
		this.endpoint = endpoint;
		this.username = username;
		this.password = password;
	}

	public void attachToLocator(String locator) throws EGeocoderException {
		throw new EGeocoderException("A SOAP geocoder is bound to its URL " + endpoint + ", not to locator " + locator);
	}

	public int getSRid() throws EGeocoderException {
		// Reads the text of the first SRID element in the answer; surrounding whitespace is
		// trimmed, so " 4326 " gives 4326.
		String srid = call(endpoint(), "GetSpatialReference", "").getElementsByTagName("SRID").item(0).getTextContent();
		try {
			return Integer.parseInt(srid.trim());
		} catch (NumberFormatException e) {
			throw new EGeocoderException("The spatial reference of " + endpoint + " is no SRID: " + srid, e);
		}
	}

	public List<GeoField> getResultFields() throws EGeocoderException {
		NodeList nodes = call(endpoint(), "GetResultFields", "").getElementsByTagName("Field");
		List<GeoField> fields = new ArrayList<GeoField>();
		try {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element field = (Element) nodes.item(i);
				// A missing attribute reads as an empty string, which fails to parse and ends the
				// whole read in an EGeocoderException.
				fields.add(new GeoField(field.getAttribute("name"), Integer.parseInt(field.getAttribute("type")),
						Integer.parseInt(field.getAttribute("length")), Integer.parseInt(field.getAttribute("precision"))));
			}
		} catch (NumberFormatException e) {
			throw new EGeocoderException("A result field of " + endpoint + " has no valid type, length or precision", e);
		}
		return fields;
	}

	public void setAddressList(List<GeoAddress> addresses) {
		// Keeps the caller's list itself, so changes made to it later show in the next batch.
		this.addresses = addresses;
	}

	/** Values are typed by their field: 1 gives a Short, 2 a Double, any other type a String. */
	public ESRIGeoResults geocodeAddresses() throws EGeocoderException {
		// Fetched on every batch: these fields decide which Result attributes are read and how
		// each value is typed.
		List<GeoField> fields = getResultFields();
		StringBuilder body = new StringBuilder();
		for (GeoAddress address : addresses) {
			body.append("<Address");
			for (String key : ADDRESS_KEYS) {
				// Each address becomes one element, for example <Address Address="349 New York St"
				// City="Redlands" ... Zip4="" Country=""/>.
				body.append(' ').append(key).append("=\"").append(escape(address.get(key))).append('"');
			}
			body.append("/>");
		}
		NodeList nodes = call(endpoint(), "GeocodeAddresses", body.toString()).getElementsByTagName("Result");
		// Results are matched to addresses only by order, so a count mismatch fails the batch
		// instead of shifting values onto the wrong rows.
		if (nodes.getLength() != addresses.size()) {
			throw new EGeocoderException(endpoint + " returned " + nodes.getLength() + " results for "
					+ addresses.size() + " addresses");
		}
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element result = (Element) nodes.item(i);
			Map<String, Object> values = new HashMap<String, Object>();
			for (GeoField field : fields) {
				// An absent attribute is left out of the map, so getResultField returns null for
				// it; a present but empty one fails to parse for types 1 and 2.
				if (!result.hasAttribute(field.getFieldName())) {
					continue;
				}
				String value = result.getAttribute(field.getFieldName());
				try {
					// For example, type 1 with "100" gives Short 100, type 2 with "-117.196" gives
					// a Double, and type 3 keeps its text.
					values.put(field.getFieldName(), field.getType() == 1 ? (Object) Short.valueOf(value)
							: field.getType() == 2 ? (Object) Double.valueOf(value) : value);
				} catch (NumberFormatException e) {
					throw new EGeocoderException("Result field " + field.getFieldName() + " has an invalid value " + value, e);
				}
			}
			results.add(values);
		}
		return new ESRIGeoResults(results);
	}

	public void dispose() throws EGeocoderException {
		endpoint = null;
	}

	private String endpoint() throws EGeocoderException {
		if (endpoint == null) {
			throw new EGeocoderException("The geocoder is not attached to a locator");
		}
		return endpoint;
	}

	private static String escape(String value) {
		// & is replaced first so the ampersands of the entities added next are not escaped again;
		// "A&B" becomes "A&amp;B".
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Posts one SOAP operation to address and returns the OPERATIONResponse element of the answer.
	 * A failed connection, refused credentials, an unknown path and a SOAP fault each raise an
	 * EGeocoderException that names the operation and the address.
	 */
	protected Element call(String address, String operation, String body) throws EGeocoderException {
		String failed = operation + " at " + address + " failed: ";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + operation + "\"");
			if (username != null && !username.isEmpty()) {
				// A null password is sent as empty, giving username: before Base64 encoding.
				String credentials = username + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			// The body goes in unescaped, so callers escape their own values as geocodeAddresses
			// does.
			String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
					+ operation + ">" + body + "</" + operation + "></soap:Body></soap:Envelope>";
			try (OutputStream out = connection.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// These two statuses are reported before any parsing, since their answers need not be
			// XML.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new EGeocoderException(failed + "the credentials were refused (HTTP 401)");
			} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new EGeocoderException(failed + "no such service (HTTP 404)");
			}
			Element answer;
			// Other error statuses are read from the error stream so a SOAP fault carried by them
			// can still be parsed.
			try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			// A fault is checked before the status so the server's own message is the one
			// reported.
			NodeList fault = answer.getElementsByTagName("faultstring");
			if (fault.getLength() > 0) {
				throw new EGeocoderException(failed + fault.item(0).getTextContent());
			}
			NodeList response = answer.getElementsByTagName(operation + "Response");
			if (status != HttpURLConnection.HTTP_OK || response.getLength() == 0) {
				throw new EGeocoderException(failed + "no " + operation + "Response (HTTP " + status + ")");
			}
			return (Element) response.item(0);
		} catch (EGeocoderException e) {
			throw e;
		} catch (Exception e) {
			throw new EGeocoderException(failed + e, e);
		}
	}
}
