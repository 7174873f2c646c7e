package net.cybefen.esrigeocoder.kettle;

import java.util.List;

import net.cybefen.geocoder.EGeocoderException;
import net.cybefen.geocoder.GeoField;

import org.pentaho.di.core.row.ValueMeta;

/**
 * Defines utility methods that help the geocoder operate.
 */
public class GeocoderPluginUtilities {
	/**
	 * Converts a field name from the provider into a field name readable by pentaho.  
	 * Any upper case characters are converted to lower case.  Y and X 
	 * field names are converted to latitude and longitude field names respectively.
	 */
	public static String convertFieldName(String field) {
		String newField = field.toLowerCase();
		if ("y".equals(newField)) {
			return GeocoderPluginUtilities.getLatitudeFieldName();
		} else if ("x".equals(newField)) {
			return GeocoderPluginUtilities.getLongitudeFieldName();
		}
		return newField;
	}
	
	/**
	 * Converts a type from the geocoder engine into a type recognized by pentaho.
	 */
	public static Object convertFieldClass(Object object) {
		Object newObject = null;
		if (object instanceof Short) {
			//Convert short to long
			newObject = new Long((Short) object);
		} else {
			newObject = object;
		}
		return newObject;
	}
	
	/**
	 * Converts a location field type as defined in GeoField into the corresponding 
	 * field type in Pentaho.
	 * 
	 * @throws EGeocoderException if the type is not recognized
	 */
	public static int convertFieldType(int geoType) throws EGeocoderException {
		if (geoType == 0) {
			return ValueMeta.TYPE_STRING;
		} else if (geoType == 2) {
			return 1;
		} else if (geoType == 1) {
			return 5;
		} else if (geoType == 3) {
			return 3;
		} else {
			throw new EGeocoderException("Unrecognized type in result field.");
		}
	}
	
	public static String getLatitudeFieldName() {
		return "latitude";
	}
	
	public static String getLongitudeFieldName() {
		return "longitude";
	}
	
	/**
	 * True only when both names are present; matching goes through GeoField equality via indexOf
	 * and is case sensitive.
	 */
	public static boolean isXYPoint(List<GeoField> resultFields) {
		if (resultFields.indexOf(new GeoField("x")) >= 0 && 
				resultFields.indexOf(new GeoField("y")) >= 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isLatLongPoint(List<GeoField> resultFields) {
		if (resultFields.indexOf(new GeoField("latitude")) >= 0 && 
				resultFields.indexOf(new GeoField("longitude")) >= 0) {
			return true;
		}
		return false;
	}
}
