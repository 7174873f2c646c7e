/*
 * Holds the settings of a Kettle geocoding step, saves and loads them as step XML or repository
 * attributes, and describes the row this step outputs. The settings are plain strings, and their
 * getters turn null into "", except for the geocoder interface. getFields builds a geocoder from
 * the interface code, URL, credentials and locator and asks it for its result fields. It appends
 * those fields, renamed and typed, to the row, followed by url and point fields. getXML/loadXML
 * and saveRep/readRep use the same eleven keys, and the factory methods link the dialog, step and
 * data classes to this meta.
 */
package net.cybefen.esrigeocoder.kettle;

import java.util.List;
import java.util.Map;

import net.cybefen.geocoder.EGeocoderException;
import net.cybefen.geocoder.ESRIEngineGeocoder;
import net.cybefen.geocoder.ESRISOAPGeocoder;
import net.cybefen.geocoder.GeoField;
import net.cybefen.geocoder.IGeocoder;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/** 
 * Defines all meta data for the ESRI Geocoder.  This includes the address and 
 * results fields.
 */
public class ESRIMultiGeocoderPluginMeta extends BaseStepMeta implements
		StepMetaInterface {

	/**
	 * These six are stored under the tags address, city, state, zip, zip4 and country. Within this
	 * class they are only held, read back through getters that give "" for null, and written to
	 * XML or the repository.
	 */
	private String addressField;
	private String cityField;
	private String stateField;
	private String zipField;
	private String zip4Field;
	private String countryField;
	/**
	 * Chooses the geocoder built in getResultFields: "D" builds an engine geocoder from url,
	 * username and password and attaches it to locator. "S" builds a SOAP geocoder from url alone,
	 * and any other value, null included, makes field lookup fail.
	 */
	private String geocoderInterface;
	private String url;
	private String locator;
	private String username;
	private String password;

	public ESRIMultiGeocoderPluginMeta() throws KettleStepException {
		super();
	}

	/**
	 * Builds the output row layout by asking a newly created geocoder for its result fields. Any
	 * failure inside, including the unknown-interface case, is wrapped again into a
	 * KettleStepException that names the URL and locator.
	 */
	private RowMetaInterface getResultFields(String origin) throws KettleStepException {
		IGeocoder geocoder = null;
		RowMetaInterface newFields = new RowMeta();
		try {
			if ("D".equals(this.geocoderInterface)) {
				geocoder = new ESRIEngineGeocoder(this.url, this.username, this.password);
				geocoder.attachToLocator(this.locator);
			} else if ("S".equals(this.geocoderInterface)) {
				geocoder = new ESRISOAPGeocoder(this.url);
			} else {
				// The outer catch below catches this throw, so callers see the URL-and-locator
				// message with this one as its cause.
				throw new KettleStepException("An unknown geocoder interface was specified.  " +
						"Unable to get result fields for geocoding operation.");
			}
			//Retrieve result values
			List<GeoField> fields = geocoder.getResultFields();
			geocoder.dispose();
			for (GeoField field : fields) {
				// Renames the GeoField in place by lowercasing it and turning x into longitude and
				// y into latitude. For example, provider name "Y" becomes "latitude", which the
				// comparison below then matches.
				field.setFieldName(GeocoderPluginUtilities.convertFieldName(field.getFieldName()));
				try {
					int valueType = GeocoderPluginUtilities.convertFieldType(field
							.getType());
					// Coordinates get a fixed layout instead of the provider's: length 3,
					// precision 15, default 0.0 and a mask with three integer and fifteen fraction
					// digits.
					if (GeocoderPluginUtilities.getLatitudeFieldName().equals(field.getFieldName()) ||
						GeocoderPluginUtilities.getLongitudeFieldName().equals(field.getFieldName())) {
						addOutputField(newFields, origin, field.getFieldName(), valueType, 3, 15, new Double(0),
								"###.###############");
					} else {
						// All other fields keep the provider's length and precision, and an
						// empty-string default goes to addOutputField.
						addOutputField(newFields, origin, field.getFieldName(), valueType, field.getLength(),
								field.getPrecision(), "", null);
					}
				} catch (EGeocoderException e) {
					// Raised when convertFieldType rejects the provider's type code; the outer
					// catch then wraps it once more.
					throw new KettleStepException("Unrecognized type in result fields.  " +
							"Field: " + field.getFieldName() + " Type: " + field.getType());
				}

			}
			// Both trailing fields follow every provider field, so provider fields X, Y and Score
			// give the row longitude, latitude, score, url, point.
			addOutputField(newFields, origin, "url", ValueMeta.TYPE_STRING, 200, 0, "", null);
			// A null length, precision and mask leave the ValueMeta's own settings in place for
			// this field.
			addOutputField(newFields, origin, "point", 9, null, null, null, null);
		} catch (Exception e) {
			throw new KettleStepException("Unable to get result fields for geocoding operation.  " +
					"Using URL " + this.url + 
					" locator " + this.locator, e);
		} finally {
			// Runs on success and on failure, so the geocoder is disposed even when field lookup
			// throws. A dispose failure here replaces any exception already on its way out.
			try {
				if (geocoder != null) {
					geocoder.dispose();
				}
			} catch (EGeocoderException e) {
				throw new KettleStepException("Unable to get result fields for geocoding operation", e);
			}
		}
		return newFields;
	}

	/**
	 * Kettle passes the incoming row layout in r, and the result fields are added after the fields
	 * already there. Each call builds a new geocoder to learn them, so a bad URL or interface code
	 * makes this throw.
	 */
	public void getFields(RowMetaInterface r, String origin,
			RowMetaInterface[] info, StepMeta nextStep, VariableSpace space)
			throws KettleStepException {
		// append the results to the existing row
		r.addRowMeta(this.getResultFields(origin));
	}

	/**
	 * Builds one value meta and applies length, precision and mask only when each is non-null. It
	 * then sets the step name as origin and appends the field to r.
	 */
	private void addOutputField(RowMetaInterface r, String origin, String fieldName, int fieldType, Integer length, 
			Integer precision, Object defaultValue, String conversionMask) {
	    ValueMetaAndData newField = new ValueMetaAndData (new ValueMeta(fieldName, fieldType), defaultValue);
	    if (length != null) {
	    	newField.getValueMeta().setLength(length);
	    }
	    if (precision != null) {
		    newField.getValueMeta().setPrecision(precision);
	    }
  		if (conversionMask != null) {
  			newField.getValueMeta().setConversionMask(conversionMask);
  		}
	    ValueMetaInterface v = newField.getValueMeta();
	    v.setOrigin(origin);
	    r.addValueMeta(v);
	}
	
	/**
	 * Delegates to BaseStepMeta; every setting held in this class is an immutable String.
	 */
	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * return the XML of this step
	 */
	public String getXML() {
		// Each setting is written under a tag whose name must match the one loadXML reads. The
		// getters turn null into "", except geocoderInterface, which is written as stored.
		StringBuffer retval = new StringBuffer();
		retval.append("    ").append(XMLHandler.addTagValue("address", getAddressField()));

		retval.append("    ").append(XMLHandler.addTagValue("city", getCityField()));

		retval.append("    ").append(XMLHandler.addTagValue("state", getStateField()));

		retval.append("    ").append(XMLHandler.addTagValue("zip", getZipField()));

		retval.append("    ").append(XMLHandler.addTagValue("zip4", getZip4Field()));

		retval.append("    ").append(XMLHandler.addTagValue("country", getCountryField()));

		retval.append("    ").append(XMLHandler.addTagValue("url", getUrl()));

		retval.append("    ").append(XMLHandler.addTagValue("locator", getLocator()));

		retval.append("    ").append(XMLHandler.addTagValue("username", getUsername()));

		retval.append("    ").append(XMLHandler.addTagValue("password", getPassword()));
		
		retval.append("    ").append(XMLHandler.addTagValue("geocoderInterface", getGeocoderInterface()));

		return retval.toString();
	}

	/**
	 * Load the XML of this step and set all of the properties
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleXMLException {
		// Reads the same eleven tags that getXML writes; databases and counters are not used.
		setAddressField(XMLHandler.getTagValue(stepnode, "address"));
		setCityField(XMLHandler.getTagValue(stepnode, "city"));
		setStateField(XMLHandler.getTagValue(stepnode, "state"));
		setZipField(XMLHandler.getTagValue(stepnode, "zip"));
		setZip4Field(XMLHandler.getTagValue(stepnode, "zip4"));
		setCountryField(XMLHandler.getTagValue(stepnode, "country"));
		setUrl(XMLHandler.getTagValue(stepnode, "url"));
		setLocator(XMLHandler.getTagValue(stepnode, "locator"));
		setUsername(XMLHandler.getTagValue(stepnode, "username"));
		setPassword(XMLHandler.getTagValue(stepnode, "password"));
		setGeocoderInterface(XMLHandler.getTagValue(stepnode, "geocoderInterface"));

	}

	/** Read from the repository **/
	public void readRep(Repository rep, long id_step, List<DatabaseMeta> databases, Map<String,Counter> counters) throws KettleException {
		// The attribute keys must match those in saveRep and the XML tag names.
		try {
			setAddressField(rep.getStepAttributeString(id_step, "address"));
			setCityField(rep.getStepAttributeString(id_step, "city"));
			setStateField(rep.getStepAttributeString(id_step, "state"));
			setZipField(rep.getStepAttributeString(id_step, "zip"));
			setZip4Field(rep.getStepAttributeString(id_step, "zip4"));
			setCountryField(rep.getStepAttributeString(id_step, "country"));
			setUrl(rep.getStepAttributeString(id_step, "url"));
			setLocator(rep.getStepAttributeString(id_step, "locator"));
			setUsername(rep.getStepAttributeString(id_step, "username"));
			setPassword(rep.getStepAttributeString(id_step, "password"));
			setGeocoderInterface(rep.getStepAttributeString(id_step, "geocoderInterface"));
		} catch (KettleDatabaseException dbe) {
			throw new KettleException("error reading step with id_step=" + id_step + " from the repository", dbe);
		} catch (Exception e) {
			throw new KettleException("Unexpected error reading step with id_step=" + id_step + " from the repository", e);
		}
	}

	public void saveRep(Repository rep, long id_transformation, long id_step) throws KettleException {
		// Only KettleDatabaseException is caught and wrapped again; any other exception from the
		// repository passes out unchanged.
		try {
			rep.saveStepAttribute(id_transformation, id_step, "address", getAddressField());
			rep.saveStepAttribute(id_transformation , id_step, "city", getCityField());
			rep.saveStepAttribute(id_transformation , id_step, "state", getStateField());
			rep.saveStepAttribute(id_transformation , id_step, "zip", getZipField());
			rep.saveStepAttribute(id_transformation , id_step, "zip4", getZip4Field());
			rep.saveStepAttribute(id_transformation , id_step, "country", getCountryField());
			rep.saveStepAttribute(id_transformation , id_step, "url", getUrl());
			rep.saveStepAttribute(id_transformation , id_step, "locator", getLocator());
			rep.saveStepAttribute(id_transformation , id_step, "username", getUsername());
			rep.saveStepAttribute(id_transformation , id_step, "password", getPassword());
			rep.saveStepAttribute(id_transformation , id_step, "geocoderInterface", getGeocoderInterface());
		} catch (KettleDatabaseException dbe) {
			throw new KettleException("Unable to save step information to the repository, id_step=" + id_step, dbe);
		}
	}

	/**
	 * Chooses the SOAP interface and a default service URL. All other settings stay null, which
	 * the getters report as "".
	 */
	public void setDefault() {
		this.setGeocoderInterface("S");
		this.setUrl("http://tasks.arcgisonline.com/ArcGIS/services/Locators/TA_Address_NA/GeocodeServer");
	}

	/**
	 * Adds exactly two remarks: a warning or OK based on the incoming fields in prev, then an
	 * error or OK based on the input step names.
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transmeta,
			StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info) {
		CheckResult cr;

		if (prev == null || prev.size() == 0) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_WARNING, "Not receiving any fields from previous steps!",
					stepMeta);
			remarks.add(cr);
		} else {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK,
					"Step is connected to previous one, receiving " + prev.size() + " fields", stepMeta);
			remarks.add(cr);
		}

		// See if we have input streams leading to this step!
		if (input.length > 0) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is receiving info from other steps.", stepMeta);
			remarks.add(cr);
		} else {
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "No input received from other steps!", stepMeta);
			remarks.add(cr);
		}

	}

	/**
	 * This and the next two factories connect this meta to its dialog, its runtime step and its
	 * per-run data class.
	 */
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name) {
		return new ESRIMultiGeocoderPluginDialog(shell, meta, transMeta, name);
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface,	int cnr, TransMeta transMeta, Trans disp) {
		return new ESRIMultiGeocoderPlugin(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new ESRIMultiGeocoderPluginData();
	}

	/**
	 * Every getter here except getGeocoderInterface returns "" instead of null, so getXML and
	 * saveRep never pass null for these ten settings.
	 */
	public String getAddressField() {
		return addressField == null ? "" : addressField;
	}

	public void setAddressField(String addressField) {
		this.addressField = addressField;
	}

	public String getCityField() {
		return cityField == null ? "" : cityField;
	}

	public void setCityField(String cityField) {
		this.cityField = cityField;
	}

	public String getStateField() {
		return stateField == null ? "" : stateField;
	}

	public void setStateField(String stateField) {
		this.stateField = stateField;
	}

	public String getZipField() {
		return zipField == null ? "" : zipField;
	}

	public void setZipField(String zipField) {
		this.zipField = zipField;
	}

	public String getZip4Field() {
		return zip4Field == null ? "" : zip4Field;
	}

	public void setZip4Field(String zip4Field) {
		this.zip4Field = zip4Field;
	}

	public String getCountryField() {
		return countryField == null ? "" : countryField;
	}

	public void setCountryField(String countryField) {
		this.countryField = countryField;
	}

	public String getUrl() {
		return url == null ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocator() {
		return locator == null ? "" : locator;
	}

	public void setLocator(String locator) {
		this.locator = locator;
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password == null ? "" : password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the raw value, which may be null; getResultFields treats null as an unknown
	 * interface.
	 */
	public String getGeocoderInterface() {
		return geocoderInterface;
	}

	public void setGeocoderInterface(String geocoderInterface) {
		this.geocoderInterface = geocoderInterface;
	}
}
