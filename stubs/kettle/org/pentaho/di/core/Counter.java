/* Stand-in for the Kettle 3.x host: a named counter (the type alone). */
package org.pentaho.di.core;

public class Counter {
}
