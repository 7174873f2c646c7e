package net.cybefen.geocoder;

import java.util.List;

/**
 * A geocode service: its spatial reference, its result fields and batch geocoding.
 */
public interface IGeocoder {
	void attachToLocator(String locator) throws EGeocoderException;

	int getSRid() throws EGeocoderException;

	List<GeoField> getResultFields() throws EGeocoderException;

	void setAddressList(List<GeoAddress> addresses);

	ESRIGeoResults geocodeAddresses() throws EGeocoderException;

	/** Releases the service; the geocoder can't be used afterwards. May be called twice. */
	void dispose() throws EGeocoderException;
}
