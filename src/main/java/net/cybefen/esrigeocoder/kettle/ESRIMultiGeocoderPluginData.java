package net.cybefen.esrigeocoder.kettle;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * This class is responsible for storing the runtime data of the step.
 * It also extends the base functionality of the step to allow the developer to reuse common
 * functionality.
 */
public class ESRIMultiGeocoderPluginData extends BaseStepData implements StepDataInterface {

	/**
	 * Null until processRow handles the first row, which builds it from the input layout plus the
	 * geocoder fields.
	 */
	public RowMetaInterface outputRowMeta;

	/**
	 * Default constructor.
	 */
	public ESRIMultiGeocoderPluginData() {
		super();
	}
}
