/*
 * XML helpers built on one statically configured DocumentBuilderFactory that coalesces text, drops
 * comments, is namespace aware, does not validate and turns off external entities. Parsing and
 * new-document creation each build a fresh DocumentBuilder into the shared static field. If
 * parsing, document creation or node lookup fails, the code prints a stack trace and ends the
 * process. If serialization fails, it returns an empty array instead.
 */
package selmeto.xmlreader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMHelper {
	// singleton DOM objects
	private static DocumentBuilderFactory ajDOMBuilderFactory;
	private static DocumentBuilder ajDOMBuilder;

	static {
		// setup the factory
		try {
			ajDOMBuilderFactory = DocumentBuilderFactory.newInstance();
			ajDOMBuilderFactory.setCoalescing(true);
			ajDOMBuilderFactory.setExpandEntityReferences(true);
			ajDOMBuilderFactory.setIgnoringComments(true);
			ajDOMBuilderFactory.setIgnoringElementContentWhitespace(true);
			ajDOMBuilderFactory.setNamespaceAware(true);
			ajDOMBuilderFactory.setValidating(false);
			// do not resolve external entities
			ajDOMBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			ajDOMBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			System.err
					.println("DOMHelper init error when trying to get and setup DOM parser factory: "
							+ ex);
		}
	}

	public static Document parseXMLStream(InputStream is) {
		Document doc = null;
		try {
			ajDOMBuilder = ajDOMBuilderFactory.newDocumentBuilder();
			doc = ajDOMBuilder.parse(is);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
		return doc;
	}

	public static Node getNodeByXPath(Node node, String xpath) {
		try {
			Node nd = null;			
			// if node not found in a single step return Node null
			String[] xPathSteps = xpath.split("/");
			int cndiff = 0;
			for (int y = 0; y < xPathSteps.length; y++) {
				// The scan starts at index 1 because the first child was already read through
				// getFirstChild.
				cndiff = 1;
				nd = node.getFirstChild();
				String nname = nd.getNodeName();
				while (!xPathSteps[y].equals(nname)) {
					nd = node.getChildNodes().item(cndiff);
					cndiff++;
					if (nd != null) {
						// node exists; set nodeName
						nname = nd.getNodeName();
					} else {
						// no more children elements.
						break;
					}
				}
				// A step with no matching child leaves node null. On the last step that null is
				// returned; otherwise the next step's getFirstChild throws and the process exits.
				// A node with no children also throws at getNodeName.
				node = nd;
			}
			return node;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
		return null;
	}

	public static byte[] serializeNode(Node node) {
		try {
			// An identity Transformer with default output properties writes the node out as bytes.
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);
			Source source = new DOMSource(node);

			transformer.transform(source, result);
			return baos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new byte[0];
	}

	public static Document getNewDocument() {
		Document doc = null;
		try {
			ajDOMBuilder = ajDOMBuilderFactory.newDocumentBuilder();
			doc = ajDOMBuilder.newDocument();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
		return doc;
	}	
}
