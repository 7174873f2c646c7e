/*
 * Tests each GeocoderPluginUtilities method with JUnit 3 TestCase methods. The tests cover
 * field-name conversion, widening of Short values, type-code mapping, the fixed coordinate names,
 * and detection of x/y and latitude/longitude pairs in GeoField lists.
 */
package net.cybefen.esrigeocoder.kettle;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import net.cybefen.geocoder.EGeocoderException;
import net.cybefen.geocoder.GeoField;

public class TestGeocoderPluginUtilities extends TestCase {
	/**
	 * convertFieldName lowercases before comparing, so "Y" and "X" map as well. Other names keep
	 * their spaces and only lose case, as "CapsToLowercase" shows.
	 */
	public void testConvertFieldName() {
		assertEquals("latitude", GeocoderPluginUtilities.convertFieldName("y"));
		assertEquals("longitude", GeocoderPluginUtilities.convertFieldName("x"));
		assertEquals("some other field", GeocoderPluginUtilities.convertFieldName("some other field"));
		assertEquals("capstolowercase", GeocoderPluginUtilities.convertFieldName("CapsToLowercase"));
		assertEquals("latitude", GeocoderPluginUtilities.convertFieldName("Y"));
		assertEquals("longitude", GeocoderPluginUtilities.convertFieldName("X"));
	}
	
	/**
	 * Only Short is widened to Long; a String comes back unchanged.
	 */
	public void testConvertFieldClass() {
		assertTrue(GeocoderPluginUtilities.convertFieldClass(new Short((short)123)) instanceof Long);
		// A Short of 123 widens to a Long of 123, which equals new Long 123.
		assertEquals(new Long((short)123), GeocoderPluginUtilities.convertFieldClass(new Short((short)123)));
		assertTrue(GeocoderPluginUtilities.convertFieldClass("test") instanceof String);
		assertEquals("test", GeocoderPluginUtilities.convertFieldClass("test"));
	}
	
	/**
	 * The expected values are the raw ints that convertFieldType returns, so changing any of those
	 * return values breaks these asserts.
	 */
	public void testConvertFieldType() throws EGeocoderException {
		assertEquals(2, GeocoderPluginUtilities.convertFieldType(0));
		assertEquals(1, GeocoderPluginUtilities.convertFieldType(2));
		assertEquals(5, GeocoderPluginUtilities.convertFieldType(1));
		assertEquals(3, GeocoderPluginUtilities.convertFieldType(3));
		try {
			// A code outside 0 to 3, here -11233, must throw, and the exact message is checked
			// below.
			GeocoderPluginUtilities.convertFieldType(-11233);
			fail("Exception not thrown");
		} catch (EGeocoderException e) {
			assertEquals("Unrecognized type in result field.", e.getMessage());
		}
	}

	public void testGetLatitudeFieldName() {
		assertEquals("latitude",GeocoderPluginUtilities.getLatitudeFieldName());
	}

	public void testGetLongitudeFieldName() {
		assertEquals("longitude",GeocoderPluginUtilities.getLongitudeFieldName());
	}

	/**
	 * isXYPoint looks fields up with indexOf on new GeoField instances. These tests therefore
	 * expect GeoField equality to match on the exact name, with lowercase x and y present.
	 */
	public void testIsXYPoint() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("x"));
		fields.add(new GeoField("y"));
		assertTrue(GeocoderPluginUtilities.isXYPoint(fields));
	}
	
	/**
	 * The name matching is case-sensitive, unlike convertFieldName, so "X" and "Y" do not count.
	 */
	public void testIsXYPointUppercase() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("X"));
		fields.add(new GeoField("Y"));
		assertFalse("The field names are case sensitive", GeocoderPluginUtilities.isXYPoint(fields));
	}
	
	/**
	 * Finding just one of the two names is not enough; this test and the next cover each half.
	 */
	public void testIsXYPointMissingField() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("x"));
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isXYPoint(fields));
	}

	public void testIsXYPointMissingField2() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("y"));
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isXYPoint(fields));
	}

	/**
	 * An empty list has neither name, so the result is false.
	 */
	public void testIsXYPointNoField() {
		List<GeoField> fields = new ArrayList<GeoField>();
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isXYPoint(fields));
	}
	
	/**
	 * The latitude/longitude tests below repeat the x/y cases for isLatLongPoint.
	 */
	public void testIsLatLongPoint() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("latitude"));
		fields.add(new GeoField("longitude"));
		assertTrue(GeocoderPluginUtilities.isLatLongPoint(fields));
	}
	
	/**
	 * Uppercase names are not matched here either.
	 */
	public void testIsLatLongPointUppercase() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("LATITUDE"));
		fields.add(new GeoField("LONGITUDE"));
		assertFalse("The field names are case sensitive", GeocoderPluginUtilities.isLatLongPoint(fields));
	}
	
	public void testIsLatLongPointMissingField() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("latitude"));
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isLatLongPoint(fields));
	}

	public void testIsLatLongPointMissingField2() {
		List<GeoField> fields = new ArrayList<GeoField>();
		fields.add(new GeoField("longitude"));
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isLatLongPoint(fields));
	}

	public void testIsLatLongPointNoField() {
		List<GeoField> fields = new ArrayList<GeoField>();
		assertFalse("Both fields must be present", GeocoderPluginUtilities.isLatLongPoint(fields));
	}

}
