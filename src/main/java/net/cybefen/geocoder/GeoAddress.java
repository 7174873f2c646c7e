package net.cybefen.geocoder;

import java.util.LinkedHashMap;

/**
 * One address to geocode: its parts under the keys Address, City, State, Zip, Zip4 and Country.
 */
public class GeoAddress extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
