/*
 * Tests the step end to end against two local geocode servers started for the class, one open and
 * one that asks for Basic credentials. run drives a step through the same calls a host makes,
 * init, start and join, over rows fed by a Trans, and collects what the step puts out. soapMeta
 * and desktopMeta build the settings for the two interfaces, and assertMatch checks the seven
 * fields the step adds to each matched row. Other tests cover the output layout, check remarks,
 * XML and repository round trips, defaults and loading from plugin.xml.
 */
package net.cybefen.esrigeocoder.kettle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.vividsolutions.jts.geom.Point;

import geocodeserver.GeocodeServer;

/**
 * Runs the step as the host does, against the geocode server stand-in on a free loopback port.
 */
public class ESRIMultiGeocoderPluginTest {
	static final File DATA = new File("stubs/geocode-server/data");
	static GeocodeServer server;
	static GeocodeServer secured;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets each server take a free port; the tests expect points with SRID 4326 from
		// server and 2230 from secured, and secured takes the credentials that desktopMeta sets.
		server = new GeocodeServer(0, DATA, null, 4326);
		secured = new GeocodeServer(0, DATA, "editor:secret", 2230);
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		secured.stop();
	}

	static String root(GeocodeServer geocodeServer) {
		// The services root; soapMeta appends a locator path ending in /GeocodeServer, while
		// desktopMeta uses the root with a separate locator.
		return "http://127.0.0.1:" + geocodeServer.getPort() + "/arcgis/services";
	}

	static RowMeta input() {
		RowMeta rowMeta = new RowMeta();
		// Five string fields, so the step's output fields begin at index 5.
		for (String name : new String[] { "id", "street", "town", "st", "postcode" }) {
			rowMeta.addValueMeta(new ValueMeta(name, ValueMeta.TYPE_STRING));
		}
		return rowMeta;
	}

	/** A SOAP step on the Redlands locator; zip4 is configured but the input has no such field. */
	static ESRIMultiGeocoderPluginMeta soapMeta() throws Exception {
		ESRIMultiGeocoderPluginMeta meta = new ESRIMultiGeocoderPluginMeta();
		meta.setGeocoderInterface("S");
		meta.setUrl(root(server) + "/Redlands/GeocodeServer");
		meta.setAddressField("street");
		meta.setCityField("town");
		meta.setStateField("st");
		meta.setZipField("postcode");
		meta.setZip4Field("zip4");
		return meta;
	}

	static ESRIMultiGeocoderPluginMeta desktopMeta(String locator, String password) throws Exception {
		ESRIMultiGeocoderPluginMeta meta = soapMeta();
		// Same field mapping as soapMeta, but on the secured server through the services root, a
		// locator and the editor credentials.
		meta.setGeocoderInterface("D");
		meta.setUrl(root(secured));
		meta.setLocator(locator);
		meta.setUsername("editor");
		meta.setPassword(password);
		return meta;
	}

	/** The rows the step puts out, or null when it refuses to start. */
	static List<Object[]> run(StepMetaInterface meta, Object[]... rows) throws Exception {
		Trans trans = new Trans(input(), Arrays.asList(rows));
		StepDataInterface data = meta.getStepData();
		StepInterface step = meta.getStep(new StepMeta("geocode"), data, 0, new TransMeta(input()), trans);
		if (!step.init(meta, data)) {
			// A step that refuses to start must have logged exactly one error.
			assertEquals(1, step.getErrors());
			return null;
		}
		step.start();
		step.join();
		assertEquals(0, step.getErrors());
		// Checked after join: the step must have marked its output as finished.
		assertTrue(trans.isOutputDone());
		return trans.getOutputRows();
	}

	static void assertMatch(Object[] row, double x, double y, long score, String matchAddress, String url, int srid) {
		assertEquals("M", row[5]);
		assertEquals(x, (Double) row[6], 1e-9);
		assertEquals(y, (Double) row[7], 1e-9);
		// score is a long, so row[8] must be a Long to be equal; a Short or Integer would fail.
		assertEquals(score, row[8]);
		assertEquals(matchAddress, row[9]);
		assertEquals(url, row[10]);
		Point point = (Point) row[11];
		assertEquals(x, point.getX(), 1e-9);
		assertEquals(y, point.getY(), 1e-9);
		assertEquals(srid, point.getSRID());
	}

	@Test
	public void geocodesThroughSoapInBatches() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < 12; i++) {
			// Row 11 has an address that matches nothing; even rows give the exact address, and
			// odd rows give the other street in mixed case, with a doubled space and no postcode.
			rows.add(i == 11 ? new Object[] { "11", "12 Nowhere Rd", "Redlands", "CA", "92373" }
					: i % 2 == 0 ? new Object[] { "" + i, "349 New York St", "Redlands", "CA", "92373" }
					: new Object[] { "" + i, "149  orange st", "REDLANDS", "ca", "" });
		}
		List<Object[]> out = run(soapMeta(), rows.toArray(new Object[0][]));
		assertEquals(12, out.size());
		String url = root(server) + "/Redlands/GeocodeServer";
		for (int i = 0; i < 11; i++) {
			assertEquals("" + i, out.get(i)[0]);
			if (i % 2 == 0) {
				assertMatch(out.get(i), -117.196, 34.0555, 100L, "349 New York St, Redlands, CA, 92373", url, 4326);
			} else {
				// Odd rows match with score 80, and the matched address carries postcode 92374
				// though none was given.
				assertMatch(out.get(i), -117.182, 34.0545, 80L, "149 Orange St, Redlands, CA, 92374", url, 4326);
			}
		}
		Object[] unmatched = out.get(11);
		assertEquals("U", unmatched[5]);
		// An unmatched row still carries the endpoint in the url field; every other added field is
		// null.
		assertArrayEquals(new Object[] { null, null, null, null, url, null }, Arrays.copyOfRange(unmatched, 6, 12));
	}

	@Test
	public void geocodesThroughALocatorWithCredentials() throws Exception {
		List<Object[]> out = run(desktopMeta("Springfield", "secret"),
				new Object[] { "1", "149 Main St", "Springfield", "IL", "62701" });
		// The url field holds the services root here, not the locator's endpoint, and the point
		// takes the secured server's SRID.
		assertMatch(out.get(0), -89.635, 39.8, 100L, "149 Main St, Springfield, IL, 62701", root(secured), 2230);
	}

	@Test
	public void refusesToStartWithoutAWorkingService() throws Exception {
		ESRIMultiGeocoderPluginMeta unknown = soapMeta();
		// X names no interface, so init must fail.
		unknown.setGeocoderInterface("X");
		assertNull(run(unknown));
		ESRIMultiGeocoderPluginMeta unreachable = soapMeta();
		// The socket takes a free port and is closed at once, leaving nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachable.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/arcgis/services/Redlands/GeocodeServer");
		}
		assertNull(run(unreachable));
		// A wrong password and a locator the server lacks must each stop init too.
		assertNull(run(desktopMeta("Springfield", "wrong")));
		assertNull(run(desktopMeta("Nowhere", "secret")));
	}

	@Test
	public void reportsTheOutputLayout() throws Exception {
		RowMeta layout = input();
		desktopMeta("Redlands", "secret").getFields(layout, "geocode", null, null, null);
		assertArrayEquals(new String[] { "id", "street", "town", "st", "postcode", "status", "longitude", "latitude",
				"score", "match_addr", "url", "point" }, layout.getFieldNames());
		int[] types = new int[layout.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = layout.getValueMeta(i).getType();
		}
		// The five input fields keep type 2, ValueMeta.TYPE_STRING; longitude and latitude share
		// one type, and score and point each have their own.
		assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 2, 1, 1, 5, 2, 2, 9 }, types);
		try {
			// getFields contacts the service, so refused credentials surface as a
			// KettleStepException whose cause names HTTP 401.
			desktopMeta("Redlands", "wrong").getFields(input(), "geocode", null, null, null);
			fail("getFields ran without credentials");
		} catch (KettleStepException e) {
			assertTrue(e.getCause().getMessage().contains("HTTP 401"));
		}
	}

	/** Every setting, with characters that XML escapes. */
	static ESRIMultiGeocoderPluginMeta everySetting() throws Exception {
		// The locator and password carry <, > and &, which XML must escape for the values to
		// survive the round trips.
		ESRIMultiGeocoderPluginMeta meta = desktopMeta("Red<lands>", "s&cret");
		meta.setCountryField("land");
		return meta;
	}

	@Test
	public void savesAndLoadsItsSettingsAsXml() throws Exception {
		String xml = everySetting().getXML();
		// getXML gives a fragment of tags, so it is wrapped in a step element to parse; loading
		// and writing again must give the same text.
		Element step = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<step>" + xml + "</step>"))).getDocumentElement();
		ESRIMultiGeocoderPluginMeta loaded = new ESRIMultiGeocoderPluginMeta();
		loaded.loadXML(step, null, null);
		assertEquals("Red<lands>", loaded.getLocator());
		assertEquals("s&cret", loaded.getPassword());
		assertEquals(xml, loaded.getXML());
	}

	@Test
	public void savesAndLoadsItsSettingsInARepository() throws Exception {
		Repository repository = new Repository();
		// Saved under the ids 3 and 7 and read back by 7; the repository copy must write the same
		// XML as a fresh everySetting().
		everySetting().saveRep(repository, 3, 7);
		ESRIMultiGeocoderPluginMeta loaded = new ESRIMultiGeocoderPluginMeta();
		loaded.readRep(repository, 7, null, null);
		assertEquals(everySetting().getXML(), loaded.getXML());
	}

	@Test
	public void givesANewStepItsDefaults() throws Exception {
		ESRIMultiGeocoderPluginMeta meta = new ESRIMultiGeocoderPluginMeta();
		meta.setDefault();
		assertEquals("S", meta.getGeocoderInterface());
		assertTrue(meta.getUrl().endsWith("/GeocodeServer"));
		assertEquals("", meta.getLocator() + meta.getUsername() + meta.getPassword() + meta.getAddressField());
	}

	@Test
	public void checksItsConnections() throws Exception {
		StepMeta stepMeta = new StepMeta("geocode");
		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		// The first call has the input layout and one input step, the second an empty layout and
		// none; between them they must give two OK remarks, then a warning, then an error.
		soapMeta().check(remarks, null, stepMeta, input(), new String[] { "csv" }, new String[0], null);
		soapMeta().check(remarks, null, stepMeta, new RowMeta(), new String[0], new String[0], null);
		int[] types = new int[remarks.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = remarks.get(i).getType();
		}
		assertArrayEquals(new int[] { CheckResult.TYPE_RESULT_OK, CheckResult.TYPE_RESULT_OK,
				CheckResult.TYPE_RESULT_WARNING, CheckResult.TYPE_RESULT_ERROR }, types);
	}

	@Test
	public void isLoadableFromPluginXml() throws Exception {
		// Loads the class named in plugin.xml as the host does, through its no-argument
		// constructor, and checks that the icon file it names lies beside it.
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/plugin/plugin.xml")).getDocumentElement();
		Object meta = Class.forName(plugin.getAttribute("classname")).getDeclaredConstructor().newInstance();
		assertTrue(meta instanceof StepMetaInterface);
		assertTrue(new File("src/main/plugin", plugin.getAttribute("iconfile")).isFile());
	}
}
