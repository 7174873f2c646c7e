/*
 * Runs a step plugin outside its host, as the host would: it reads the plugin's class and
 * description from plugin.xml, builds the step's settings from a saved step file or from defaults,
 * and turns the CSV header into a layout of string fields. In dialog mode the settings go to the
 * step's dialog on an SWT display. Otherwise they are checked, the step's output layout is derived
 * from a copy of the input layout, and the data lines are fed through a Trans whose collected
 * output rows are printed.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Element;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Does the host's part for the step that src/main/plugin/plugin.xml names, over a CSV file whose
 * header holds the field names:
 * run STEP.xml INPUT.csv      checks the step, prints its output layout, runs it and prints its rows;
 * dialog [STEP.xml] INPUT.csv opens the step's dialog and prints its XML after OK.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		boolean dialog = args.length > 0 && args[0].equals("dialog");
		// Accepts exactly three arguments led by run or dialog, or two led by dialog; for example,
		// run in.csv is refused because run needs the step file.
		if (!(args.length == 3 && (dialog || args[0].equals("run")) || dialog && args.length == 2)) {
			System.err.println("Usage: run STEP.xml INPUT.csv | dialog [STEP.xml] INPUT.csv");
			return;
		}
		Element plugin = parse(new File("src/main/plugin/plugin.xml"));
		StepMetaInterface meta = (StepMetaInterface) Class.forName(plugin.getAttribute("classname"))
				.getDeclaredConstructor().newInstance();
		String stepname = plugin.getAttribute("description");
		// With three arguments the second is the step file; its name tag, when present, overrides
		// the plugin's description as the step name.
		if (args.length == 3) {
			Element step = parse(new File(args[1]));
			meta.loadXML(step, new ArrayList<>(), new HashMap<>());
			String name = XMLHandler.getTagValue(step, "name");
			stepname = name == null ? stepname : name;
		} else {
			meta.setDefault();
		}
		List<String> lines = Files.readAllLines(Paths.get(args[args.length - 1]));
		RowMeta rowMeta = new RowMeta();
		// The limit -1 keeps trailing empty fields, so a header a,b, gives three fields, the last
		// with an empty name.
		for (String name : lines.get(0).split(",", -1)) {
			rowMeta.addValueMeta(new ValueMeta(name, ValueMeta.TYPE_STRING));
		}
		TransMeta transMeta = new TransMeta(rowMeta);
		if (dialog) {
			Display display = new Display();
			String name = meta.getDialog(new Shell(display), meta, transMeta, stepname).open();
			System.out.println(name == null ? "The dialog was cancelled" : "Step " + name + ":\n" + meta.getXML());
			display.dispose();
			return;
		}

		StepMeta stepMeta = new StepMeta(stepname);
		List<CheckResultInterface> remarks = new ArrayList<>();
		meta.check(remarks, transMeta, stepMeta, rowMeta, new String[] { args[2] }, new String[0], null);
		remarks.forEach(System.out::println);
		// The copy keeps rowMeta as the input layout that Trans feeds below, while getFields adds
		// the step's fields to layout only.
		RowMetaInterface layout = rowMeta.clone();
		meta.getFields(layout, stepname, null, null, null);
		System.out.println("Output layout:");
		for (int i = 0; i < layout.size(); i++) {
			System.out.println("  " + layout.getValueMeta(i));
		}

		List<Object[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			rows.add(line.split(",", -1));
		}
		Trans trans = new Trans(rowMeta, rows);
		StepDataInterface data = meta.getStepData();
		StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, trans);
		if (!step.init(meta, data)) {
			System.out.println("The step did not start: see its log");
			return;
		}
		// The step runs on its own thread; join waits for it to end before its output is read from
		// trans.
		step.start();
		step.join();
		String[] names = trans.getOutputRowMeta() == null ? new String[0] : trans.getOutputRowMeta().getFieldNames();
		for (Object[] row : trans.getOutputRows()) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				text.append(i == 0 ? "" : " | ").append(names[i]).append('=').append(row[i] == null ? "" : row[i]);
				// Geometry values print through their own toString, so the SRID is added after
				// them.
				if (row[i] instanceof Geometry) {
					text.append(" SRID ").append(((Geometry) row[i]).getSRID());
				}
			}
			System.out.println(text);
		}
	}

	private static Element parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}
}
