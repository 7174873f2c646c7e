package org.pentaho.di.core;

/** Stand-in for the Kettle 3.x host:  a named counter (the type alone). */
public class Counter {
}
