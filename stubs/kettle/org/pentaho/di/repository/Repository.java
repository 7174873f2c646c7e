/* Stand-in for the Kettle 3.x host: a repository that keeps step attributes in memory. */
package org.pentaho.di.repository;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleDatabaseException;

public class Repository {
	private final Map<String, String> stepAttributes = new HashMap<String, String>();

	public void saveStepAttribute(long idTransformation, long idStep, String code, String value)
			throws KettleDatabaseException {
		stepAttributes.put(idStep + "/" + code, value);
	}

	public String getStepAttributeString(long idStep, String code) throws KettleDatabaseException {
		return stepAttributes.get(idStep + "/" + code);
	}
}
