/* Stand-in for the Kettle 3.x host: a step's place in a transformation. */
package org.pentaho.di.trans.step;

public class StepMeta {
	private final String name;

	public StepMeta(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
