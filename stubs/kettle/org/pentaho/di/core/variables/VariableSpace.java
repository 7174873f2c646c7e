/* Stand-in for the Kettle 3.x host: the space that variables are resolved in (the type alone). */
package org.pentaho.di.core.variables;

public interface VariableSpace {
}
