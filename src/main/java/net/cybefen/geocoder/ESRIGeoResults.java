package net.cybefen.geocoder;

import java.util.List;
import java.util.Map;

/**
 * The results of one geocode call, one per address in the order the addresses were sent.
 */
public class ESRIGeoResults {
	private final List<Map<String, Object>> results;

	ESRIGeoResults(List<Map<String, Object>> results) {
		this.results = results;
	}

	public int size() {
		return results.size();
	}

	/**
	 * The value of a result field, typed by the field (String, Short or Double), or null where the
	 * result has no such value.
	 */
	public Object getResultField(int index, String fieldName) {
		return results.get(index).get(fieldName);
	}
}
