/* Stand-in for the Kettle 3.x host: the settings of a step, as the host calls them. */
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.w3c.dom.Node;

/**
 * This declares only part of Kettle's StepMetaInterface, which also has, among others, reading
 * from and saving to a repository.
 */
public interface StepMetaInterface {
	void setDefault();

	String getXML();

	void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleXMLException;

	void getFields(RowMetaInterface r, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space)
			throws KettleStepException;

	void check(List<CheckResultInterface> remarks, TransMeta transmeta, StepMeta stepMeta, RowMetaInterface prev,
			String[] input, String[] output, RowMetaInterface info);

	StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name);

	StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta,
			Trans disp);

	StepDataInterface getStepData();
}
