/* Stand-in for the Kettle 3.x host: a step's dialog; open returns the step name, or null when cancelled. */
package org.pentaho.di.trans.step;

public interface StepDialogInterface {
	String open();
}
