package net.cybefen.geocoder;

import java.util.Objects;

/**
 * A result field of a geocode service. Type codes: 0 string, 1 integer, 2 double, 3 date.
 * Two fields are equal when their names are, case sensitive.
 */
public class GeoField {
	private String fieldName;
	private final int type;
	private final int length;
	private final int precision;

	public GeoField(String fieldName) {
		this(fieldName, 0, 0, 0);
	}

	public GeoField(String fieldName, int type, int length, int precision) {
		this.fieldName = fieldName;
		this.type = type;
		this.length = length;
		this.precision = precision;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GeoField && Objects.equals(fieldName, ((GeoField) other).fieldName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fieldName);
	}

	@Override
	public String toString() {
		return fieldName + " (type " + type + ", length " + length + ", precision " + precision + ")";
	}
}
