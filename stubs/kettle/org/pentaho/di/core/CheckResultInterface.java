/* Stand-in for the Kettle 3.x host: a remark of a step's check. */
package org.pentaho.di.core;

public interface CheckResultInterface {
	int getType();
}
