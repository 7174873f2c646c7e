/* Stand-in for the Kettle 3.x host: writes and reads the tags of a step's XML. */
package org.pentaho.di.core.xml;

import org.pentaho.di.core.Const;
import org.w3c.dom.Node;

public class XMLHandler {
	public static String addTagValue(String tag, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + text + "</" + tag + ">" + Const.CR;
	}

	/** The text of the first child element named tag, or null when there is none. */
	public static String getTagValue(Node node, String tag) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (tag.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}
}
