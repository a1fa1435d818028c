/*
 * Turns the children of a drawing part's root element into Anchor objects and writes them back.
 * loadFromXMLNode sorts each anchor element by whether it holds a picture or a chart and by its
 * tag, then builds the matching Anchor subclass. createXMLNode later replaces the root's children
 * with the anchors' elements in list order, so changes to the anchors vector decide what is
 * written. getEmptyContainer gives a root in a new document for a sheet that has no drawing yet.
 */
package selmeto.drawings;

import selmeto.xmlreader.DOMHelper;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A drawing part (xl/drawings/drawingN.xml): its xdr:wsDr root and one Anchor for each anchor
 * element, in document order.
 */
public class DrawingContainer {

	public static final String XDR_NS = "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing";
	public static final String A_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";
	public static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	public Node contentXML = null;
	public Vector<Anchor> anchors = new Vector<Anchor>();

	public void loadFromXMLNode(Node node) {
		contentXML = node;
		anchors = new Vector<Anchor>();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			Anchor.ContentType type = Anchor.ContentType.UNSUPPORTED;
			// Whitespace text, comments and childless elements get no Anchor, so createXMLNode
			// drops them.
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.hasChildNodes()) {
				continue;
			}
			// A picture is checked first, so an anchor holding both xdr:pic and a chart frame
			// counts as a picture.
			if (DOMHelper.getNodeByXPath(n, "xdr:pic") != null) {
				type = Anchor.ContentType.PICTURE;
			} else if (Anchor.getChartNode(n) != null) {
				type = Anchor.ContentType.DIAGRAM;
			}

			Anchor a = null;
			if (type == Anchor.ContentType.UNSUPPORTED) {
				a = UnsupportedObjectAnchor.loadFromXMLNode(n);
			} else if (TwoCellAnchor.tagName.equals(n.getNodeName())) {
				String editAs = ((Element)n).getAttribute("editAs");
				TwoCellAnchor tca = TwoCellAnchor.loadFromXMLNode(n);
				// Only pictures follow editAs; a two-cell chart with editAs="oneCell" stays a
				// TwoCellAnchor.
				if (type == Anchor.ContentType.PICTURE && "oneCell".equals(editAs)) {
					a = tca.convertToOneCell();
				} else if (type == Anchor.ContentType.PICTURE && "absolute".equals(editAs)) {
					a = tca.convertToAbsolute();
				} else {
					a = tca;
				}
			} else if (OneCellAnchor.tagName.equals(n.getNodeName())) {
				a = OneCellAnchor.loadFromXMLNode(n);
			} else if ("xdr:absoluteAnchor".equals(n.getNodeName())) {
				a = AbsoluteAnchor.loadFromXMLNode(n);
			} else {
				a = UnsupportedObjectAnchor.loadFromXMLNode(n);
				// A picture or chart under any other tag is handled as unsupported, and type is
				// reset so that a.type agrees with the class.
				type = Anchor.ContentType.UNSUPPORTED;
			}
			a.type = type;
			anchors.addElement(a);
		}
	}

	/**
	 * Puts the elements of the current anchors under the root in place of its old children.
	 */
	public Node createXMLNode() {
		// Every child goes, text nodes included. The appendChild below requires each anchor
		// element to belong to this root's document, as DOM rejects nodes from another document.
		while (contentXML.getFirstChild() != null) {
			contentXML.removeChild(contentXML.getFirstChild());
		}
		for (Anchor a : anchors) {
			contentXML.appendChild(a.contentXml);
		}
		return contentXML;
	}

	public static DrawingContainer getEmptyContainer() {
		Document doc = DOMHelper.getNewDocument();
		Element root = doc.createElementNS(XDR_NS, "xdr:wsDr");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdr", XDR_NS);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", A_NS);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", R_NS);
		doc.appendChild(root);
		DrawingContainer dc = new DrawingContainer();
		dc.contentXML = root;
		return dc;
	}
}
