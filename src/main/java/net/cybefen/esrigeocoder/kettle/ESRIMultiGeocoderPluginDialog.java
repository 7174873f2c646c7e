package net.cybefen.esrigeocoder.kettle;

import java.util.ArrayList;
import java.util.List;

import net.cybefen.geocoder.EGeocoderException;
import net.cybefen.geocoder.ESRIEngineGeocoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.dialog.ErrorDialog;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * 
 * Dialog used to collect and display step-specific data. Mainly display the value hold by
 * <tt>ESRIMultiGeocoderPluginMeta</tt>. This is usually handled by the <tt>getData()</tt> method.
 * <p>
 * The dialog also registers listeners:
 * <ul>
 * <li>listener to close the dialog by hitting the Cancel button &ndash; <tt>cancel()</tt> will do
 * the trick
 * <li>listener to close the dialog and send information back to the steps by hitting the OK button
 * &ndash; <tt>ok()</tt> will do the trick
 * <li>stepname default selection listener
 * </ul>
 * 
 */
public class ESRIMultiGeocoderPluginDialog extends BaseStepDialog implements StepDialogInterface
{
	/** Current input. */
	private ESRIMultiGeocoderPluginMeta	input;

	/**
	 * Stays null until a field combo first gains focus.
	 */
	private List<String>				inputFields;

	private Button						soapRadioBtn;
	private SelectionAdapter			soapRadioSelection;
	private Button						desktopRadioBtn;
	private SelectionAdapter			desktopRadioSelection;

	private CCombo						url;
	private Label						urlLabel;
	private Text						username;
	private Label						usernameLabel;
	private Text						password;
	private Label						passwordLabel;
	private Button						locatorLookup;
	private Label						locatorLabel;
	private CCombo						locator;
	
	private CCombo						address;
	private CCombo						city;
	private CCombo						state;
	private CCombo						zip;
	private CCombo						zip4;
	private CCombo						country;

	/**
	 * Constructor.
	 * <p>
	 * DO NOT MODIFY. Automatically called by the Kettle framework.
	 * 
	 * @param parent Parent shell.
	 * @param in Step meta data.
	 * @param transMeta Transformation meta data.
	 * @param sname Step name.
	 */
	public ESRIMultiGeocoderPluginDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		// The framework must pass an ESRIMultiGeocoderPluginMeta here; any other type fails with a
		// ClassCastException on the next line.
		super(parent, (BaseStepMeta) in, transMeta, sname);
		input = (ESRIMultiGeocoderPluginMeta) in;
	}
	
	private void lookupLocators()
	{
		ESRIEngineGeocoder geocoder = null;
		// The lookup runs on the UI thread and blocks until the server answers, so a wait cursor
		// is shown. The cursor is an OS resource and is disposed in the finally block.
		Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		shell.setCursor(busy);
		try
		{
			geocoder = new ESRIEngineGeocoder(url.getText(), username.getText(), password.getText());
			List<String> locators = geocoder.getAvailableLocators();
			geocoder.dispose();
			
			// The typed locator is saved because removeAll clears the combo's text; it is restored
			// even if the server no longer lists it.
			String typedLocator = locator.getText();
			locator.removeAll();
			for (String s : locators)
			{
				locator.add(s);
			}
			locator.setText(typedLocator);
		}
		catch (Exception e1)
		{
			new ErrorDialog(shell, Messages.getString("ESRIGeocoderDialog.LocatorLookup.Error.DialogTitle"),
					Messages.getString("ESRIGeocoderDialog.LocatorLookup.Error.DialogMessage"), e1);
		}
		finally
		{
			// The cursor is reset before the resource is disposed, so the shell never points at a
			// disposed cursor.
			shell.setCursor(null);
			busy.dispose();
			try
			{
				if (geocoder != null)
				{
					geocoder.dispose();
				}
			}
			catch (EGeocoderException e)
			{
				// Nothing to do about this...
			}
		}
	}

	/**
	 * Open the step's configuration dialog. Basic method allowing the management of the step. See comments inline to
	 * understand what is done. What will change in the other dialogs is the content of the middle area.
	 * <p>
	 * You should mostly keep this code as-is.
	 */
	public String open()
	{
		// Retrieve the parent shell. 
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// Define Shell general behavior.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// The listeners will be defined here. They must be set up regarding the widgets. 
		ModifyListener lsMod = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				input.setChanged();
			}
		};

		SelectionAdapter lsSelMod = new SelectionAdapter()
		{
			/**
			 * Set the changed flag of the input.
			 */
			public void widgetSelected(SelectionEvent event)
			{
				input.setChanged();
			}
		};
		// The flag is saved before the widgets exist because their modify listeners mark the meta
		// as changed while getData fills them.
		changed = input.hasChanged();

		// Define the layout of the dialog.
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;

		shell.setLayout(formLayout);
		shell.setText(Messages.getString("ESRIGeocoderDialog.Shell.Title"));

		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname widgets.
		wStepname = addTextInput(lsMod, middle, margin, SWT.SINGLE | SWT.LEFT | SWT.BORDER, "ESRIGeocoderDialog.StepName.Label",
				stepname, null);

		// The actual generation of the "input" part.
		soapRadioBtn = addRadioButton(lsSelMod, middle, margin, "ESRIGeocoderDialog.Soap.Label", wStepname);
		// These handlers use urlLabel, username, password and the locator widgets, which are
		// created further down. That works because the handlers only run after open() has built
		// them, either on a click or from getData().
		soapRadioSelection = new SelectionAdapter()
        {
			/**
			 * Switch the dialog to the SOAP interface: hide the desktop-only widgets and offer the SOAP urls.
			 */
            public void widgetSelected(SelectionEvent event)
            {
				// The deselected radio button fires a selection event too, before or after this one.
				if (!soapRadioBtn.getSelection())
					return;
				urlLabel.setText(Messages.getString("ESRIGeocoderDialog.Url.Soap.Label"));
				username.setVisible(false);
				usernameLabel.setVisible(false);
				password.setVisible(false);
				passwordLabel.setVisible(false);
				locatorLookup.setVisible(false);
				locatorLabel.setVisible(false);
				locator.setVisible(false);
				addSoapUrls(url);
				// The URL is cleared on every switch because a URL from one interface does not
				// apply to the other; the preset list is kept in the combo.
				url.setText("");
            }
        };
        soapRadioBtn.addSelectionListener(soapRadioSelection);
        
		desktopRadioBtn = addRadioButton(lsSelMod, middle, margin, "ESRIGeocoderDialog.Desktop.Label", soapRadioBtn);
		desktopRadioSelection = new SelectionAdapter()
        {
			/**
			 * Switch the dialog to the desktop interface: show the credential and locator widgets and offer the
			 * desktop urls.
			 */
            public void widgetSelected(SelectionEvent event)
            {
				if (!desktopRadioBtn.getSelection())
					return;
				urlLabel.setText(Messages.getString("ESRIGeocoderDialog.Url.Desktop.Label"));
				username.setVisible(true);
				usernameLabel.setVisible(true);
				password.setVisible(true);
				passwordLabel.setVisible(true);
				locatorLookup.setVisible(true);
				locatorLabel.setVisible(true);
				locator.setVisible(true);
				addDesktopUrls(url);
				url.setText("");
            }
        };
        desktopRadioBtn.addSelectionListener(desktopRadioSelection);
        
		urlLabel = addLabel(middle, margin, "ESRIGeocoderDialog.Url.Label", desktopRadioBtn);
		// The url combo takes the same top attachment as its label so both sit on one row; its own
		// label is passed as null because urlLabel is created separately and relabelled per
		// interface.
		url = addComboField(lsMod, middle, margin, SWT.BORDER, null, desktopRadioBtn);
		usernameLabel = addLabel(middle, margin, "ESRIGeocoderDialog.Username.Label", url);
		username = addTextInput(lsMod, middle, margin, SWT.SINGLE | SWT.LEFT | SWT.BORDER, null, "", url);
		passwordLabel = addLabel(middle, margin, "ESRIGeocoderDialog.Password.Label", username);
		// SWT.PASSWORD masks the typed characters in the field.
		password = addTextInput(lsMod, middle, margin, SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD, null, "", username);
		
		// The lookup button uses the URL, username and password typed so far, so it is placed
		// below the password field.
		locatorLookup = new Button(shell, SWT.PUSH);
		locatorLookup.setText(Messages.getString("ESRIGeocoderDialog.LocatorLookup.Label"));
		locatorLookup.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				lookupLocators();
			}
		});
		FormData formData = new FormData();
		formData.left = new FormAttachment(middle, 0);
		formData.top = new FormAttachment(password, margin);
		formData.right = new FormAttachment(100, 0);
		locatorLookup.setLayoutData(formData);

		
		// The locator label and combo both attach to the lookup button, so they share one row
		// under it.
		locatorLabel = addLabel(middle, margin, "ESRIGeocoderDialog.Locator.Label", locatorLookup);
		locator = addComboField(lsMod, middle, margin, SWT.BORDER, null, locatorLookup);
		
		address = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.Address.Label", locator);
		city = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.City.Label", address);
		state = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.State.Label", city);
		zip = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.Zip.Label", state);
		zip4 = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.Zip4.Label", zip);
		country = addFieldSelectionComboField(lsMod, middle, margin, SWT.BORDER, "ESRIGeocoderDialog.Country.Label", zip4);

		// OK and Cancel buttons definition and positioning.
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(Messages.getString("System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(Messages.getString("System.Button.Cancel"));

		// The buttons are placed below the last field combo, so a new field added after country
		// must be passed here instead.
		BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel }, margin, country);

		// Assign listener to the buttons
		lsCancel = new Listener()
		{
			public void handleEvent(Event e)
			{
				cancel();
			}
		};
		lsOK = new Listener()
		{
			public void handleEvent(Event e)
			{
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Assign listener to certain actions, so that OK is automatically performed if enter is hit.
		lsDef = new SelectionAdapter()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				ok();
			}
		};
		// Only the step name field triggers ok() when Enter is pressed.
		wStepname.addSelectionListener(lsDef);

		// Assign the cross button (i.e. top right).
		shell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				cancel();
			}
		});

		// Set/Restore the dialog size based on last position on screen.
		setSize();

		// populate the dialog with the values from the meta object
		getData();

		// restore the changed flag to original value, as the modify listeners fire during dialog
		// population
		input.setChanged(changed);

		// open dialog and enter event loop
		shell.open();
		// This loop blocks until ok() or cancel() disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		// at this point the dialog has closed, so either ok() or cancel() have been executed
		// The "stepname" variable is inherited from BaseStepDialog
		return stepname;
	}
	
	/**
	 * Returns null and creates nothing when labelMessage is null or empty, so callers can build an
	 * input without a label.
	 */
	private Label addLabel(int middle, int margin, String labelMessage, Control topControl)
	{
		Label fieldLabel = null;
		if (labelMessage != null && !"".equals(labelMessage))
		{
			fieldLabel = new Label(shell, SWT.RIGHT);
			fieldLabel.setText(Messages.getString(labelMessage));
			props.setLook(fieldLabel);
			FormData formData = new FormData();
			formData.left = new FormAttachment(0, 0);
			formData.right = new FormAttachment(middle, -margin);
			formData.top = new FormAttachment(topControl, margin);
			fieldLabel.setLayoutData(formData);
		}
		return fieldLabel;
		
	}
	
	private Button addRadioButton(SelectionAdapter lsSelMod, int middle, int margin, String labelMessage, Control topControl)
	{
		addLabel(middle, margin, labelMessage, topControl);
		Button newButton = new Button(shell, SWT.RADIO);
		props.setLook(newButton);
		FormData formData = new FormData();
		formData.left = new FormAttachment(middle, 0);
		formData.top = new FormAttachment(topControl, margin);
		formData.right = new FormAttachment(100, 0);
		newButton.setLayoutData(formData);
		newButton.addSelectionListener(lsSelMod);
		return newButton;
	}

	private Text addTextInput(ModifyListener lsMod, int middle, int margin, int style, String labelMessage, String defaultText,
			Control topControl)
	{
		addLabel(middle, margin, labelMessage, topControl);
		Text textInput = new Text(shell, style);
		textInput.setText(defaultText);
		props.setLook(textInput);
		if (lsMod != null)
		{
			textInput.addModifyListener(lsMod);
		}
		FormData formData = new FormData();
		formData.left = new FormAttachment(middle, 0);
		formData.top = new FormAttachment(topControl, margin);
		formData.right = new FormAttachment(100, 0);
		textInput.setLayoutData(formData);
		
		return textInput;
	}
	
	/**
	 * The typed text is saved and restored because removeAll clears it; the switch handlers still
	 * clear the URL afterwards.
	 */
	private void addDesktopUrls(CCombo comboField)
	{
		String typedUrl = comboField.getText();
		comboField.removeAll();
		comboField.add("http://tasks.arcgisonline.com/arcgis/services");
		comboField.add("http://premiumtasks.arcgisonline.com/desktop/services");
		comboField.setText(typedUrl);
	}
	
	private void addSoapUrls(CCombo comboField)
	{
		String typedUrl = comboField.getText();
		comboField.removeAll();
		comboField.add("http://tasks.arcgisonline.com/ArcGIS/services/Locators/TA_Address_NA/GeocodeServer");
		comboField.add("http://premiumtasks.arcgisonline.com/ArcGIS/services/Locators/TA_Address_NA/GeocodeServer?wsdl&token=");
		comboField.setText(typedUrl);
	}

	private CCombo addComboField(ModifyListener lsMod, int middle, int margin, int style, String labelMessage, Control topControl)
	{
		addLabel(middle, margin, labelMessage, topControl);
		CCombo comboField = new CCombo(shell, style);
		props.setLook(comboField);
		if (lsMod != null)
		{
			comboField.addModifyListener(lsMod);
		}
		FormData formData = new FormData();
		formData.left = new FormAttachment(middle, 0);
		formData.top = new FormAttachment(topControl, margin);
		formData.right = new FormAttachment(100, -margin);
		comboField.setLayoutData(formData);
		return comboField;
	}

	private CCombo addFieldSelectionComboField(ModifyListener lsMod, int middle, int margin, int style, String labelMessage,
			Control topControl)
	{
		addLabel(middle, margin, labelMessage, topControl);
		CCombo comboField = new CCombo(shell, style);
		props.setLook(comboField);
		if (lsMod != null)
		{
			comboField.addModifyListener(lsMod);
		}
		FormData formData = new FormData();
		formData.left = new FormAttachment(middle, 0);
		formData.top = new FormAttachment(topControl, margin);
		formData.right = new FormAttachment(100, -margin);
		comboField.setLayoutData(formData);
		comboField.addFocusListener(new FieldSelectionFocusListener(comboField));

		return comboField;
	}

	/**
	 * Initialize the content of each widget with the values hold in the <tt>input</tt> element.
	 * <p>
	 * <tt>get[xxx]</tt> methods are used to access step meta's data.
	 */
	public void getData()
	{
		wStepname.selectAll();
		// An interface value other than "S" or "D" selects neither radio button, leaves every
		// widget visible and leaves the url combo without preset entries.
		if ("S".equals(input.getGeocoderInterface()))
		{
			soapRadioBtn.setSelection(true);
			// The handler is called directly with a null event because it never reads the event;
			// this applies the same widget visibility and URL list as a user click.
			soapRadioSelection.widgetSelected(null);
		}
		else if ("D".equals(input.getGeocoderInterface()))
		{
			desktopRadioBtn.setSelection(true);
			desktopRadioSelection.widgetSelected(null);
		}
		// The radio handlers above clear the url field, so the stored URL must be set after them
		// or it would be lost.
		url.setText(input.getUrl());
		locator.setText(input.getLocator());
		username.setText(input.getUsername());
		password.setText(input.getPassword());
		
		address.setText(input.getAddressField());
		city.setText(input.getCityField());
		state.setText(input.getStateField());
		zip.setText(input.getZipField());
		zip4.setText(input.getZip4Field());
		country.setText(input.getCountryField());
	}

	/**
	 * Close the dialog and save the data returned by the dialog. The following information must
	 * be sent back to the <b>input</b> element.
	 */
	private void ok()
	{
		stepname = wStepname.getText();
		// If neither radio button is selected, the stored geocoder interface is kept as it was.
		if (soapRadioBtn.getSelection())
		{
			input.setGeocoderInterface("S");
		}
		else if (desktopRadioBtn.getSelection())
		{
			input.setGeocoderInterface("D");
		}
		input.setUrl(url.getText());
		input.setLocator(locator.getText());
		input.setUsername(username.getText());
		input.setPassword(password.getText());
		
		input.setAddressField(address.getText());
		input.setCityField(city.getText());
		input.setStateField(state.getText());
		input.setZipField(zip.getText());
		input.setZip4Field(zip4.getText());
		input.setCountryField(country.getText());
		dispose();
	}

	/**
	 * Close dialog without saving the user's inputs. There is nothing to modify in this method.
	 */
	private void cancel()
	{
		// The "stepname" variable will be the return value for the open() method.
		// Setting to null, to indicate that dialog was cancelled.
		stepname = null;
		// Restoring original "changed" flag on the meta object
		input.setChanged(changed);
		// close the SWT dialog window
		dispose();
	}
	
	/**
	 * Get the list of available field from the previous step.
	 */
	private void getInputFields(CCombo field)
	{
		try
		{
			// The field list is read once per dialog and reused for every field combo, so changes
			// to earlier steps show only after the dialog is reopened. The list is assigned before
			// the lookup, so if getPrevStepFields throws, later focus events find an empty list
			// and do not retry.
			if (inputFields == null)
			{
				inputFields = new ArrayList<String>();
				
				// This uses the step name the dialog was opened with, not the text currently typed
				// in wStepname.
				RowMetaInterface r = transMeta.getPrevStepFields(stepname);
				if (r != null)
				{
					for (int i = 0; i < r.getFieldNames().length; i++)
					{
						inputFields.add(r.getFieldNames()[i]);
					}
				}
			}
			// removeAll also clears the combo's text, so the current value is saved here and put
			// back after the list is refilled.
			String columnName = field.getText();
			field.removeAll();
			for(int index = 0; index < inputFields.size(); index++)
			{
				field.add(inputFields.get(index));
			}
			field.setText(columnName);
		}
		catch (KettleException ke)
		{
			new ErrorDialog(shell, Messages.getString("ESRIGeocoderDialog.FailedToGetFields.DialogTitle"), Messages.getString("ESRIGeocoderDialog.FailedToGetFields.DialogMessage"), ke);
		}
	}
	
    /**
     * Refills a field combo with the previous step's field names each time it gains focus, keeping
     * whatever name is already typed.
     */
    private class FieldSelectionFocusListener implements FocusListener
    {
    	private CCombo comboField;
    	
    	public FieldSelectionFocusListener(CCombo comboField)
    	{
    		this.comboField = comboField;
    	}
    	
    	public void focusLost(FocusEvent e)
    	{
    		// DO NOTHING
    	}
    	
    	public void focusGained(FocusEvent e)
    	{
			// Capture the list of available field name when focus is gained on a field.
    		Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
    		// The wait cursor covers the first focus, when reading the previous step's fields can
    		// take time; later focus events reuse the cached list.
    		shell.setCursor(busy);
			getInputFields(comboField);
    		shell.setCursor(null);
    		busy.dispose();
    	}
    }
}
