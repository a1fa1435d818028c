package selmeto.excel;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state is static, and loading a workbook starts it afresh; the position of a string in
 * strings is its shared-string id, so entries are only ever appended.
 */
public class SharedStrings {
	private static Vector<String> strings = new Vector<String>();

	private static Document document;

	private static int counter = 0;

	public static void loadFromXMLNode(Node n) {
		document = (Document) n;
		// A workbook loaded before leaves nothing behind, so ids index this workbook's strings.
		strings = new Vector<String>();
		counter = 0;

		// n must be the parsed shared-strings Document; its last child is taken as the root whose
		// children are the si entries, in id order.
		NodeList nodes = n.getLastChild().getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			n = nodes.item(i);

			String s = "";

			boolean rInside = false;

			// A plain t child gives the string directly; otherwise the first t of each r run is
			// concatenated, dropping run formatting. An si with neither adds no entry.
			for (int j = 0; j < n.getChildNodes().getLength(); j++) {
				Node child = n.getChildNodes().item(j);

				if ("t".equals(child.getNodeName())) {
					strings.add(child.getTextContent());
					break;
				}

				// handle rich texts
				if ("r".equals(child.getNodeName())) {
					rInside = true;

					for (int k = 0; k < child.getChildNodes().getLength(); k++) {
						Node runChild = child.getChildNodes().item(k);

						if ("t".equals(runChild.getNodeName())) {
							s += runChild.getTextContent();
							break;
						}
					}
				}
			}

			if (rInside) {
				strings.add(s);
			}
		}
	}

	/**
	 * counter counts every call (written as count), while duplicates reuse the existing index
	 * (uniqueCount). Lookup is a linear scan.
	 */
	public static Integer putString(String string) {	
		counter++;
		if (!strings.contains(string)) {
			strings.addElement(string);
		}

		return strings.indexOf(string);
	}

	public static String getString(int id) {
		return strings.elementAt(id);
	}

	public static byte[] serializeSheet() {
		// change the attributes accordingly

		try {
			appendXML();

			Transformer tf = TransformerFactory.newInstance().newTransformer();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(out);

			tf.transform(new DOMSource(document), result);

			return out.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the stack trace is printed and an empty array is returned.
			return new byte[0];
		}
	}

	private static void appendXML() {
		org.w3c.dom.Element root = document.getDocumentElement();

		root.setAttribute("count", Integer.toString(counter));
		root.setAttribute("uniqueCount", Integer.toString(strings.size()));

		NodeList n = root.getChildNodes();

		// the node list is live, so remove from the end
		for (int i = n.getLength() - 1; i >= 0; i--) {
			root.removeChild(n.item(i));
		}

		// Every si is rebuilt from strings as a single plain t, so rich-text runs are not written
		// back.
		document = root.getOwnerDocument();

		for (int i = 0; i < strings.size(); i++) {
			org.w3c.dom.Element si = document.createElement("si");
			org.w3c.dom.Element t = document.createElement("t");

			t.setTextContent(strings.elementAt(i));
			si.appendChild(t);

			root.appendChild(si);
		}
	}
}
