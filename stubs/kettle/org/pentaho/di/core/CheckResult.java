/* Stand-in for the Kettle 3.x host: a remark of a step's check. */
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

public class CheckResult implements CheckResultInterface {
	public static final int TYPE_RESULT_OK = 1;
	/**
	 * Warning is 2 in this stub, whereas Kettle numbers a warning 3 and uses 2 for a remark.
	 */
	public static final int TYPE_RESULT_WARNING = 2;
	public static final int TYPE_RESULT_ERROR = 4;

	private final int type;
	private final String text;
	private final StepMeta stepMeta;

	public CheckResult(int type, String text, StepMeta stepMeta) {
		this.type = type;
		this.text = text;
		this.stepMeta = stepMeta;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		String[] names = { "", "OK", "WARNING", "", "ERROR" };
		return names[type] + " (" + stepMeta.getName() + "): " + text;
	}
}
