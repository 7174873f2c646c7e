/*
 * Tests the step dialog by opening it for real and working its widgets from code queued on the SWT
 * event loop. open queues the test's actions before the dialog opens, so they run while the dialog
 * is showing. widget reads the dialog's private widget fields by reflection, and press and choose
 * fire their Selection events directly. The geocode servers of ESRIMultiGeocoderPluginTest are
 * started once for the class, since the dialog's settings and its locator lookup point at them.
 */
package net.cybefen.esrigeocoder.kettle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.trans.TransMeta;

/**
 * Drives the step's dialog through its widgets on a real display (Xvfb in CI).
 */
public class ESRIMultiGeocoderPluginDialogTest {
	/**
	 * Created once on the test thread; SWT ties every widget to the thread of its display.
	 */
	static Display display;
	ESRIMultiGeocoderPluginDialog dialog;

	@BeforeClass
	public static void start() throws Exception {
		display = new Display();
		ESRIMultiGeocoderPluginTest.startServers();
	}

	@AfterClass
	public static void stop() {
		ESRIMultiGeocoderPluginTest.stopServers();
		display.dispose();
	}

	/** Opens the dialog on meta, runs the actions once it shows, and returns what open returned. */
	String open(ESRIMultiGeocoderPluginMeta meta, Consumer<ESRIMultiGeocoderPluginDialog> actions) {
		Shell parent = new Shell(display);
		dialog = (ESRIMultiGeocoderPluginDialog) meta.getDialog(parent, meta,
				new TransMeta(ESRIMultiGeocoderPluginTest.input()), "geocode");
		// Queued before open so the actions run from the dialog's own event loop once it shows;
		// every test's actions end by pressing wOK or wCancel.
		display.asyncExec(() -> actions.accept(dialog));
		String stepname = dialog.open();
		parent.dispose();
		return stepname;
	}

	@SuppressWarnings("unchecked")
	<T extends Widget> T widget(String name) {
		// Walks up the class chain so fields declared in a superclass are found too; the first
		// class declaring the name wins, and a name declared nowhere throws
		// IllegalArgumentException.
		for (Class<?> type = dialog.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(dialog);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	void press(String button) {
		// setSelection and setText fire no events, so listeners are run by sending Selection by
		// hand with an empty Event.
		widget(button).notifyListeners(SWT.Selection, new Event());
	}

	/** Selects radio as a click does: the deselected button fires its Selection event too, here last. */
	void choose(String radio, String other) {
		// Both buttons are set first, so the listeners see the final state whichever of the two
		// events they handle.
		this.<Button>widget(other).setSelection(false);
		this.<Button>widget(radio).setSelection(true);
		press(radio);
		press(other);
	}

	String text(String name) {
		Widget widget = widget(name);
		// Any widget that is not a Text is taken to be a CCombo.
		return widget instanceof Text ? ((Text) widget).getText() : ((CCombo) widget).getText();
	}

	@Test
	public void showsTheSettingsSwitchesInterfacesAndWritesBackOnOk() throws Exception {
		ESRIMultiGeocoderPluginMeta meta = ESRIMultiGeocoderPluginTest.desktopMeta("Redlands", "secret");
		String stepname = open(meta, dialog -> {
			assertTrue(this.<Button>widget("desktopRadioBtn").getSelection());
			assertEquals(ESRIMultiGeocoderPluginTest.root(ESRIMultiGeocoderPluginTest.secured), text("url"));
			assertEquals("Redlands editor secret street zip4",
					text("locator") + " " + text("username") + " " + text("password") + " " + text("address") + " " + text("zip4"));

			// Switching to SOAP hides the credentials and locator and offers an endpoint URL;
			// switching back offers a services root and clears the typed URL.
			choose("soapRadioBtn", "desktopRadioBtn");
			assertEquals(Messages.getString("ESRIGeocoderDialog.Url.Soap.Label"), this.<Label>widget("urlLabel").getText());
			for (String hidden : new String[] { "username", "password", "locatorLookup", "locator" }) {
				assertFalse(hidden, this.<Control>widget(hidden).getVisible());
			}
			assertTrue(this.<CCombo>widget("url").getItem(0).endsWith("/GeocodeServer"));
			choose("desktopRadioBtn", "soapRadioBtn");
			assertTrue(this.<Text>widget("username").getVisible() && this.<CCombo>widget("locator").getVisible());
			assertTrue(this.<CCombo>widget("url").getItem(0).endsWith("/services"));
			assertEquals("", text("url"));

			CCombo city = widget("city");
			city.setText("typed");
			// Focusing a field combo fills its items from the input fields yet keeps the typed
			// text, which is why the city still reads typed after OK.
			city.notifyListeners(SWT.FocusIn, new Event());
			assertArrayEquals(ESRIMultiGeocoderPluginTest.input().getFieldNames(), city.getItems());
			assertEquals("typed", city.getText());

			this.<Text>widget("wStepname").setText("renamed");
			this.<CCombo>widget("url").setText("http://127.0.0.1:1/arcgis/services");
			for (String name : new String[] { "locator", "address", "state", "zip", "zip4", "country" }) {
				this.<CCombo>widget(name).setText(name + "!");
			}
			this.<Text>widget("username").setText("u");
			this.<Text>widget("password").setText("p");
			press("wOK");
		});
		assertEquals("renamed", stepname);
		// D is the interface code the desktop radio writes; the step name comes back as open's
		// result, not through meta.
		assertEquals("D http://127.0.0.1:1/arcgis/services locator! u p address! typed state! zip! zip4! country!",
				String.join(" ", meta.getGeocoderInterface(), meta.getUrl(), meta.getLocator(), meta.getUsername(),
						meta.getPassword(), meta.getAddressField(), meta.getCityField(), meta.getStateField(),
						meta.getZipField(), meta.getZip4Field(), meta.getCountryField()));
	}

	@Test
	public void cancelReturnsNullAndKeepsTheChangedFlag() throws Exception {
		ESRIMultiGeocoderPluginMeta meta = ESRIMultiGeocoderPluginTest.soapMeta();
		String url = meta.getUrl();
		// Cleared so the test can see the flag go up while editing and come back down on cancel,
		// with the URL unchanged.
		meta.setChanged(false);
		String stepname = open(meta, dialog -> {
			this.<CCombo>widget("url").setText("http://127.0.0.1:1/changed");
			assertTrue(meta.hasChanged());
			press("wCancel");
		});
		assertNull(stepname);
		assertFalse(meta.hasChanged());
		assertEquals(url, meta.getUrl());
	}

	@Test
	public void looksUpTheServersLocators() throws Exception {
		// An array, since the lambdas below can write only into effectively final variables.
		String[] errorDialog = new String[2];
		open(ESRIMultiGeocoderPluginTest.desktopMeta("Redlands", "secret"), dialog -> {
			press("locatorLookup");
			assertArrayEquals(new String[] { "Redlands", "Springfield" }, this.<CCombo>widget("locator").getItems());
			assertEquals("Redlands", text("locator"));

			this.<Text>widget("password").setText("wrong");
			// Queued before the second press so it runs inside the error dialog's event loop: it
			// records the dialog's title and message, then disposes it.
			display.asyncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.getText().equals(Messages.getString("ESRIGeocoderDialog.LocatorLookup.Error.DialogTitle"))) {
						errorDialog[0] = shell.getText();
						errorDialog[1] = ((Label) shell.getChildren()[0]).getText();
						shell.dispose();
					}
				}
			});
			press("locatorLookup");
			press("wCancel");
		});
		assertEquals("Locator lookup failed", errorDialog[0]);
		assertTrue(errorDialog[1], errorDialog[1].contains("HTTP 401"));
	}
}
