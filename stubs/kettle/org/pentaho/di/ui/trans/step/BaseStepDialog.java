/* Stand-in for the Kettle 3.x host: the base of a step's dialog, an SWT dialog whose subclass builds the shell. */
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;

public class BaseStepDialog extends Dialog {
	protected Shell shell;
	protected PropsUI props = new PropsUI();
	protected boolean changed;
	protected Text wStepname;
	protected Button wOK;
	protected Button wCancel;
	protected Listener lsOK;
	protected Listener lsCancel;
	protected SelectionAdapter lsDef;
	protected String stepname;
	protected TransMeta transMeta;
	protected BaseStepMeta baseStepMeta;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
		super(parent, SWT.NONE);
		this.baseStepMeta = baseStepMeta;
		this.transMeta = transMeta;
		this.stepname = stepname;
	}

	/** Step dialogs subclass SWT's Dialog outside its package. */
	protected void checkSubclass() {
	}

	/** The host's shells carry the platform's own image. */
	public void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
		shell.setImage(getParent().getImage());
	}

	/** Sizes the shell to show every control, at least 640 pixels wide. */
	public void setSize() {
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(Math.max(size.x, 640), size.y);
	}

	public void dispose() {
		shell.dispose();
	}

	/** Puts the buttons side by side, centred below lastControl. */
	public static void positionBottomButtons(Shell shell, Button[] buttons, int margin, Control lastControl) {
		for (int i = 0; i < buttons.length; i++) {
			FormData formData = new FormData();
			formData.top = new FormAttachment(lastControl, margin * 3);
			formData.left = i == 0 ? new FormAttachment(50, -buttons.length * 40) : new FormAttachment(buttons[i - 1], margin);
			formData.width = 80 - margin;
			buttons[i].setLayoutData(formData);
		}
	}
}
