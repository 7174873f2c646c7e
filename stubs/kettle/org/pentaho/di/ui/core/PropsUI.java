/* Stand-in for the Kettle 3.x host: the look of the host's dialogs; controls keep the platform's look. */
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;

public class PropsUI {
	public void setLook(Control control) {
		control.setFont(control.getDisplay().getSystemFont());
	}

	/** Where the labels end and the fields begin, as a percentage of the dialog's width. */
	public int getMiddlePct() {
		return 35;
	}
}
