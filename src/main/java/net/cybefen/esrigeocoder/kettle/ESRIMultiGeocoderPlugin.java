/*
 * Geocodes the rows that enter a Kettle transformation step, sending them in batches of up to ten
 * to an ESRI geocoder. `init` builds either an engine or a SOAP geocoder from the meta's interface
 * code. It then reads the SRID and the result field list, and decides whether coordinates arrive
 * as x/y or as longitude/latitude. `run` calls `processRow` repeatedly. Each call reads a batch of
 * rows, widens them to the output layout, builds one `GeoAddress` per row, geocodes the batch and
 * fills in status, coordinates, extra result fields, URL and a JTS point before passing each row
 * on. `processRow` depends on the `geocoder`, `srid`, `resultFields` and coordinate flags that
 * `init` sets, and `dispose` releases the geocoder at the end.
 */
package net.cybefen.esrigeocoder.kettle;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.List;

import net.cybefen.geocoder.EGeocoderException;
import net.cybefen.geocoder.ESRIEngineGeocoder;
import net.cybefen.geocoder.ESRIGeoResults;
import net.cybefen.geocoder.ESRISOAPGeocoder;
import net.cybefen.geocoder.GeoAddress;
import net.cybefen.geocoder.GeoField;
import net.cybefen.geocoder.IGeocoder;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * This class is responsible for controlling the geocoder.  It has methods to
 * initialize the geocoder, process rows, end the geocoding and close
 * connections.
 */
public class ESRIMultiGeocoderPlugin extends BaseStep implements StepInterface {
	/**
	 * Upper limit on the rows one `processRow` call reads and sends to the geocoder in a single
	 * request.
	 */
	private static final int MAX_BATCH_ROWS = 10;

	private ESRIMultiGeocoderPluginData data;
	private ESRIMultiGeocoderPluginMeta meta;
	private IGeocoder geocoder;
	/**
	 * Spatial reference id read from the geocoder during `init`, and stamped on every point
	 * created.
	 */
	private int srid;
	/**
	 * Geocoder result fields other than status, x, y, latitude and longitude, which `init`
	 * removes; each remaining field is copied into the output column of the same name.
	 */
	private List<GeoField> resultFields;
	/**
	 * `init` sets at most one of these two flags, and they choose which result fields `processRow`
	 * reads as coordinates.
	 */
	private boolean isXYPoint = false;
	private boolean isLatLongPoint = false;

	public ESRIMultiGeocoderPlugin(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}
	
	/* (non-Javadoc)
	 * @see org.pentaho.di.trans.step.BaseStep#processRow(org.pentaho.di.trans.step.StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		boolean outputDone = false;
			
		// cast to the plugin metadata
		logRowlevel("processing a row");
		this.meta = (ESRIMultiGeocoderPluginMeta) smi;
		this.data = (ESRIMultiGeocoderPluginData) sdi;

		List<GeoAddress> addresses = new ArrayList<GeoAddress>();
		List<Object[]> recordList = new ArrayList<Object[]>();
		// `recordList` and `addresses` grow together, so position i in each refers to the same
		// input row; the result loop below depends on that pairing.
		for (int rownum = 0; rownum < MAX_BATCH_ROWS; rownum++) {
			// get the row
			logRowlevel("Getting the row");
			Object[] row = getRow();		
			// The input is exhausted, but any rows already collected in this batch are still
			// geocoded below before the end is signalled.
			if (row == null) {
				// no more input to be expected...
				outputDone = true;
				break;
			}
	
			if (this.first) {
				logRowlevel("Processing first row");
				
				// first time processing... set up the output row metadata and set first to false
				this.first = false;
				// The output layout is built once, as the input layout plus the fields the meta
				// adds, and it is reused for every later row.
				this.data.outputRowMeta = getInputRowMeta().clone();
				this.meta.getFields(data.outputRowMeta, getStepname(), null, null, this);
			}
	
			// Extend the row
			Object[] outputRow = RowDataUtil.resizeArray(row, data.outputRowMeta.size());
			recordList.add(outputRow);
	
			// get info to geocode
			logRowlevel("setting up address for geocoding");
			GeoAddress address = new GeoAddress();
			// `indexOfValue` returns a negative index when a field is not configured or not in the
			// row, and in that case the address part is sent as an empty string.
			int addressIndex = data.outputRowMeta.indexOfValue(this.meta.getAddressField());
			int cityIndex = data.outputRowMeta.indexOfValue(this.meta.getCityField());
			int stateIndex = data.outputRowMeta.indexOfValue(this.meta.getStateField());
			int zipIndex = data.outputRowMeta.indexOfValue(this.meta.getZipField());
			int zip4Index = data.outputRowMeta.indexOfValue(this.meta.getZip4Field());
			int countryIndex = data.outputRowMeta.indexOfValue(this.meta.getCountryField());
			if (addressIndex >= 0) {
				address.put("Address", data.outputRowMeta.getString(outputRow, addressIndex));
			} else {
				address.put("Address", "");
			}
			if (cityIndex >= 0) {
				address.put("City", data.outputRowMeta.getString(outputRow, cityIndex));
			} else {
				address.put("City", "");
			}
			if (stateIndex >= 0) {
				address.put("State", data.outputRowMeta.getString(outputRow, stateIndex));
			} else {
				address.put("State", "");
			}
			if (zipIndex >= 0) {
				address.put("Zip", data.outputRowMeta.getString(outputRow, zipIndex));
			} else {
				address.put("Zip", "");
			}
			if (zip4Index >= 0) {
				address.put("Zip4", data.outputRowMeta.getString(outputRow, zip4Index));
			} else {
				address.put("Zip4", "");
			}
			if (countryIndex >= 0) {
				address.put("Country", data.outputRowMeta.getString(outputRow, countryIndex));
			} else {
				address.put("Country", "");
			}
			addresses.add(address);
		}
			
		// Empty only when the very first `getRow` returned null; geocoding is skipped and the
		// method goes straight to signalling the end.
		if (addresses.size() > 0) {
			this.geocoder.setAddressList(addresses);
			try {
				logRowlevel("geocoding a list of addresses");
				ESRIGeoResults results = this.geocoder.geocodeAddresses();
				logRowlevel("returned " + results.size() + " addresses from geocoder");
				
				// Get the geocoding results and add them to the batch
				logRowlevel("getting geocode results");
				// Result i is written into the i-th collected row, so the geocoder's results must
				// come back in the order the addresses were sent.
				for (int index = 0; index < results.size(); index ++) {
					Object[] outputRow = recordList.get(index);
					String status = (String) results.getResultField(index, "status");					
					outputRow[data.outputRowMeta.indexOfValue("status")] = status;					

					// create point unless the address was unmatched ("U")
					Object x = null;
					Object y = null;
					Point point = null;
					// For an unmatched status "U", x, y and point stay null, so the latitude,
					// longitude and point columns are output as null.
					if (!"U".equals(status)) {
						if (isXYPoint) {
							x = results.getResultField(index, "x");
							y = results.getResultField(index, "y");
						} else if (isLatLongPoint) {
							x = results.getResultField(index, "longitude");
							y = results.getResultField(index, "latitude");
						} else {
							throw new KettleException("Could not find coordinate fields in the results");
						}
						// Unboxing the `Double` values throws a `NullPointerException` if a
						// matched result lacks a coordinate.
						point = createPoint(srid, (Double) x, (Double) y);
					}
					// In x/y mode, y is stored in the latitude column and x in the longitude
					// column.
					outputRow[data.outputRowMeta.indexOfValue(GeocoderPluginUtilities.getLatitudeFieldName())] = y;
					outputRow[data.outputRowMeta.indexOfValue(GeocoderPluginUtilities.getLongitudeFieldName())] = x;
					
					// add other fields returned by geocoder
					for (GeoField resultField : resultFields) {
						// Each extra value goes through
						// `GeocoderPluginUtilities.convertFieldClass` before it is stored under
						// the column named after the result field.
						Object fieldValue = GeocoderPluginUtilities.convertFieldClass(results.getResultField(index, resultField.getFieldName()));
						outputRow[data.outputRowMeta.indexOfValue(resultField.getFieldName())] = fieldValue;
					}
					
					// add rest of the output fields for this row
					outputRow[data.outputRowMeta.indexOfValue("url")] = this.meta.getUrl();
					outputRow[data.outputRowMeta.indexOfValue("point")] = point;
					logRowlevel("Sending data to next steps");
					putRow(data.outputRowMeta, outputRow);
				}
				
			} catch (EGeocoderException e) {
				throw new KettleException("Error calling the geocoder", e);
			}
		}
			
		// Returning false only after the final partial batch has been sent tells `run` to leave
		// its loop.
		if (outputDone) {
			// signal end to receiver(s)
			setOutputDone();
			logRowlevel("Done processing rows");
			return false;
		}
			
		return true;
	}
	
	/**
	 * Uses JTS's default floating precision model; x is the first ordinate, which in lat/long mode
	 * is the longitude.
	 */
	private Point createPoint(int srid, double x, double y) {
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);
		return gf.createPoint(new Coordinate(x, y));
	}

	/* (non-Javadoc)
	 * @see org.pentaho.di.trans.step.BaseStep#init(org.pentaho.di.trans.step.StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		
		if (super.init(smi, sdi)) {		
			// cast to the plugin metadata
			logBasic("Initializing geocoder plugin");
			this.meta = (ESRIMultiGeocoderPluginMeta) smi;
			this.data = (ESRIMultiGeocoderPluginData) sdi;
			
			// initialize the geocoder
			try {
				String url = this.meta.getUrl();
				String locator = this.meta.getLocator();
				String geocoderInterface = this.meta.getGeocoderInterface();

				// "D" opens an engine geocoder with credentials and attaches it to the locator;
				// "S" uses only the URL, and the locator is ignored.
				if ("D".equals(geocoderInterface)) {
					logBasic("Initializing desktop engine geocoder service");
					this.geocoder = new ESRIEngineGeocoder(url, this.meta.getUsername(), this.meta.getPassword());
					geocoder.attachToLocator(locator);
				} else if ("S".equals(geocoderInterface)) {
					logBasic("Initializing SOAP geocoder service");
					this.geocoder = new ESRISOAPGeocoder(url );
				} else {
					// `geocoder` stays unset here, so the `getSRid` call below fails and the catch
					// block makes `init` return false.
					logBasic("An unknown geocoder interface was specified.  Geocoding was not initialized successfully.");
				}

				logBasic("getting SRID");
				this.srid = this.geocoder.getSRid();
				logBasic("SRID: " + this.srid);

			} catch (Exception e) {
				// Any setup failure stops the whole transformation, records an error and makes
				// `init` return false.
				logError("Error initializing the geocoder", e);
				stopAll();
				setErrors(1);
				return false;
			}
			logBasic("Geocoder service initialized");
			
			// initialize the result 
			try {
				logBasic("Initializing geocoder result fields");
				this.resultFields = this.geocoder.getResultFields();
				
				// do some debugging
				if (log.isRowLevel()) {
					logRowlevel("fields returned from geocoder: ");
					for (GeoField field : resultFields) {
						logRowlevel("  " + field);
					}
				}

				// find out which coordinate fields are being used
				if (GeocoderPluginUtilities.isXYPoint(this.resultFields)) {
					this.isXYPoint = true;
				} else if (GeocoderPluginUtilities.isLatLongPoint(this.resultFields)) {
					this.isLatLongPoint = true;
				} else {
					throw new KettleException("Could not find coordinate fields in the results");
				}
				
				// remove standard fields
				resultFields.remove(new GeoField("status"));
				resultFields.remove(new GeoField("x"));
				resultFields.remove(new GeoField("y"));
				resultFields.remove(new GeoField("latitude"));
				resultFields.remove(new GeoField("longitude"));

			} catch (Exception e) {
				logError("Error getting result fields during initialization", e);
				stopAll();
				setErrors(1);
				return false;
			}
			logBasic("Geocoder result fields initialized");

			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see org.pentaho.di.trans.step.BaseStep#dispose(org.pentaho.di.trans.step.StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		logBasic("Disposing geocoder plugin");
		
		// cast to the plugin metadata
		this.meta = (ESRIMultiGeocoderPluginMeta) smi;
		this.data = (ESRIMultiGeocoderPluginData) sdi;		

		// release the ARCEditor license
		logBasic("Releasing ARCEditor license");
		try {
			// The null check covers an `init` that failed before creating the geocoder; clearing
			// the field makes a second call skip the release.
			if (geocoder != null) { geocoder.dispose(); }
			geocoder = null;
		} catch (EGeocoderException e) {
			logError("Error releasing ARCEditor license", e);
		} finally {
			// The base step's `dispose` runs even when releasing the geocoder throws.
			super.dispose(smi, sdi);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.pentaho.di.trans.step.BaseStep#run()
	 */
	public void run() {
		logBasic("Beginning geocode...");
		
		try {
		    // Each iteration handles one batch, so a stop request takes effect only after the
		    // current batch has been emitted.
		    while (processRow(meta, data)) {
		    	if (isStopped()) return;
		    }
		} catch(Exception e) {
		    logError("Unexpected error : " + e.toString());
		    logError(Const.getStackTracker(e));
		    setErrors(1);
		    stopAll();
		} finally {
		    // Runs on normal completion, on a stop and on an error, so the geocoder is always
		    // released.
		    dispose(meta, data);
			// The reported count is the number of input rows read, not the number of matched
			// addresses.
			logBasic("Geocoded " + this.getLinesRead() + " rows");
		    markStop();
		}
	}
}
