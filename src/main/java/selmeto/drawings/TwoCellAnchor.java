/*
 * Wraps a drawing anchor element placed by a from and a to cell marker, and edits that DOM node in
 * place. The marker getters and setters reach the col and row children by XPath relative to the
 * wrapped node. Both converters read the picture's transform, drop the markers, and move every
 * remaining child into a newly created anchor element, which the target class then wraps. That
 * leaves the wrapped node empty, so this object holds no content after a conversion.
 * createFromDefault builds a new anchor with zeroed markers and a default picture.
 */
package selmeto.drawings;

import selmeto.excel.Cell;
import selmeto.xmlreader.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TwoCellAnchor extends Anchor {

	/**
	 * Paths into the picture's own transform: ext carries the cx/cy size and off the x/y position,
	 * which the converters copy into the new anchor.
	 */
	final static String origSizeXPath = "xdr:pic/xdr:spPr/a:xfrm/a:ext";
	final static String origPosXPath = "xdr:pic/xdr:spPr/a:xfrm/a:off";

	/**
	 * These constants serve both as XPath steps from contentXml and as the qualified tag names
	 * given to createElement.
	 */
	final static String fromXPath = "xdr:from";
	final static String toXPath = "xdr:to";
	final static String posXPath = "xdr:pos"; 
	final static String extXPath = "xdr:ext";
	public static final String tagName = "xdr:twoCellAnchor";

	public void setFrom(Cell cell) {
		// Only col and row are written; colOff and rowOff keep their old values.
		DOMHelper.getNodeByXPath(contentXml, fromXPath+"/xdr:col").setTextContent(Integer.toString(cell.column));
		DOMHelper.getNodeByXPath(contentXml, fromXPath+"/xdr:row").setTextContent(Integer.toString(cell.row));
	}

	public Anchor.Marker getFrom() {
		Anchor.Marker from = new Anchor.Marker();
		// Integer.parseInt throws NumberFormatException if the marker text is not a whole number.
		from.col = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, fromXPath+"/xdr:col").getTextContent());
		from.row = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, fromXPath+"/xdr:row").getTextContent());
		return from;
	}

	public void setTo(Cell cell) {
		DOMHelper.getNodeByXPath(contentXml, toXPath+"/xdr:col").setTextContent(Integer.toString(cell.column));
		DOMHelper.getNodeByXPath(contentXml, toXPath+"/xdr:row").setTextContent(Integer.toString(cell.row));
	}

	public Anchor.Marker getTo() {
		Anchor.Marker to = new Anchor.Marker();
		to.col = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, toXPath+"/xdr:col").getTextContent());
		to.row = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, toXPath+"/xdr:row").getTextContent());
		return to;
	}

	public AbsoluteAnchor convertToAbsolute() {

		// Size and position are read before the markers are removed; only their attribute values
		// are copied, so the original nodes stay inside the picture subtree.
		Node ext = DOMHelper.getNodeByXPath(contentXml, origSizeXPath );
		Node pos = DOMHelper.getNodeByXPath(contentXml, origPosXPath );

		// remove TOs and FROMs
		Node from = DOMHelper.getNodeByXPath(contentXml, fromXPath);
		contentXml.removeChild(from);
		Node to = DOMHelper.getNodeByXPath(contentXml, toXPath);
		contentXml.removeChild(to);


		Element newExt = contentXml.getOwnerDocument().createElement(extXPath);
		newExt.setAttribute("cx", ext.getAttributes().getNamedItem("cx").getNodeValue());
		newExt.setAttribute("cy", ext.getAttributes().getNamedItem("cy").getNodeValue());
		Element newPos = contentXml.getOwnerDocument().createElement(posXPath);

		newPos.setAttribute("x", pos.getAttributes().getNamedItem("x").getNodeValue());
		newPos.setAttribute("y", pos.getAttributes().getNamedItem("y").getNodeValue());

		Node newNode = contentXml.getOwnerDocument().createElement("xdr:absoluteAnchor");

		//insert the new ext
		newNode.appendChild(newPos);
		newNode.appendChild(newExt);

		//copy content of the original Node including refid and objectId;
		NodeList children = contentXml.getChildNodes();
		// getChildNodes is live and appendChild detaches each node from contentXml, so the length
		// drops by one per pass and item(0) is always the next child.
		while(children.getLength() > 0){
			newNode.appendChild(children.item(0));
		}

		return AbsoluteAnchor.loadFromXMLNode(newNode);
	}


	public OneCellAnchor convertToOneCell() {

		Node ext = DOMHelper.getNodeByXPath(contentXml, origSizeXPath );

		// remove the TO; the FROM is moved into the new node
		Node from = DOMHelper.getNodeByXPath(contentXml, fromXPath);		
		Node to = DOMHelper.getNodeByXPath(contentXml, toXPath);
		contentXml.removeChild(to);

		Element newExt = contentXml.getOwnerDocument().createElement(extXPath);
		newExt.setAttribute("cx", ext.getAttributes().getNamedItem("cx").getNodeValue());
		newExt.setAttribute("cy", ext.getAttributes().getNamedItem("cy").getNodeValue());

		Node newNode = contentXml.getOwnerDocument().createElement("xdr:oneCellAnchor");

		//insert the new ext
		newNode.appendChild(from);
		newNode.appendChild(newExt);

		//copy content of the original Node including refid and objectId;
		NodeList children = contentXml.getChildNodes();
		while(children.getLength() > 0){
			newNode.appendChild(children.item(0));
		}

		return OneCellAnchor.loadFromXMLNode(newNode);
	}


	public static TwoCellAnchor loadFromXMLNode(Node content) {
		TwoCellAnchor img = new TwoCellAnchor();
		// No validation of the node is done; any element is accepted as a two-cell anchor.
		img.properties = Properties.MOVE_AND_SIZE_WITH_CELLS;
		img.contentXml = content;
		return img;
	}

	public static TwoCellAnchor createFromDefault(DrawingContainer dc) {
		TwoCellAnchor img = new TwoCellAnchor();
		Document doc = dc.contentXML.getOwnerDocument();
		// The element is created in the container's document but not attached to it here.
		Element anchor = doc.createElement(TwoCellAnchor.tagName);
		// Every marker gets col, colOff, row and rowOff children in that order, all set to 0, so
		// both corners start at the top-left cell.
		Element from = doc.createElement(fromXPath);
		Element marker = doc.createElement("xdr:col");
		marker.appendChild(doc.createTextNode("0"));
		from.appendChild(marker);
		marker = doc.createElement("xdr:colOff");
		marker.appendChild(doc.createTextNode("0"));
		from.appendChild(marker);
		marker = doc.createElement("xdr:row");
		marker.appendChild(doc.createTextNode("0"));
		from.appendChild(marker);
		marker = doc.createElement("xdr:rowOff");
		marker.appendChild(doc.createTextNode("0"));
		from.appendChild(marker);
		anchor.appendChild(from);
		Element to = doc.createElement(toXPath);
		marker = doc.createElement("xdr:col");
		marker.appendChild(doc.createTextNode("0"));
		to.appendChild(marker);
		marker = doc.createElement("xdr:colOff");
		marker.appendChild(doc.createTextNode("0"));
		to.appendChild(marker);
		marker = doc.createElement("xdr:row");
		marker.appendChild(doc.createTextNode("0"));
		to.appendChild(marker);
		marker = doc.createElement("xdr:rowOff");
		marker.appendChild(doc.createTextNode("0"));
		to.appendChild(marker);
		anchor.appendChild(to);

		anchor.appendChild(Anchor.getDefaultPictureNode(dc));

		// clientData is appended last, after the picture node.
		anchor.appendChild(doc.createElement("xdr:clientData"));

		img.properties = Properties.MOVE_AND_SIZE_WITH_CELLS;
		img.contentXml = anchor;

		return img;
	}

}
