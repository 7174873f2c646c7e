package net.cybefen.geocoder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Geocodes through a locator of an ArcGIS server: url is the server's services root, and the
 * username and password, when a username is given, are sent with every request.
 */
public class ESRIEngineGeocoder extends ESRISOAPGeocoder {
	private final String url;

	public ESRIEngineGeocoder(String url, String username, String password) {
		super(null, username, password);
		this.url = url;
	}

	/** The names of the server's GeocodeServer services. */
	public List<String> getAvailableLocators() throws EGeocoderException {
		NodeList services = call(url, "GetServiceDescriptions", "").getElementsByTagName("Service");
		List<String> locators = new ArrayList<String>();
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			if ("GeocodeServer".equals(service.getAttribute("type"))) {
				locators.add(service.getAttribute("name"));
			}
		}
		return locators;
	}

	@Override
	public void attachToLocator(String locator) {
		endpoint = url + "/" + locator + "/GeocodeServer";
	}
}
