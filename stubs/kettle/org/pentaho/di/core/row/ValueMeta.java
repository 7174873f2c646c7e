/* Stand-in for the Kettle 3.x host: the layout of one field of a row. */
package org.pentaho.di.core.row;

public class ValueMeta implements ValueMetaInterface {
	/**
	 * Only the string type is defined here, while Kettle's ValueMeta also defines number, integer,
	 * date, boolean and other types.
	 */
	public static final int TYPE_STRING = 2;

	private final String name;
	private final int type;
	private int length = -1;
	private int precision = -1;
	private String conversionMask;
	private String origin;

	public ValueMeta(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setConversionMask(String conversionMask) {
		this.conversionMask = conversionMask;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String toString() {
		return name + " type " + type + "(" + length + "," + precision + ")"
				+ (conversionMask == null ? "" : " mask " + conversionMask) + " from " + origin;
	}
}
