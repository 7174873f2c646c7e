/* Stand-in for the Kettle 3.x host: a modal dialog showing a title, a message and the exception's message, closed by OK. */
package org.pentaho.di.ui.core.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.Const;

public class ErrorDialog {
	public ErrorDialog(Shell parent, String title, String message, Throwable exception) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout());
		new Label(shell, SWT.WRAP).setText(message + Const.CR + Const.CR + exception.getMessage());
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.addListener(SWT.Selection, e -> shell.dispose());
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}
}
