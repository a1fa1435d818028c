package selmeto.drawings;

import selmeto.excel.Cell;
import selmeto.xmlreader.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An anchor whose object is tied to a from cell and keeps its own size (xdr:ext).
 */
public class OneCellAnchor extends Anchor {

	final static String fromXPath = "xdr:from";
	final static String extXPath = "xdr:ext";
	final static String picSizeXPath = "xdr:pic/xdr:spPr/a:xfrm/a:ext";
	public static final String tagName = "xdr:oneCellAnchor";

	/**
	 * The object moves with its cell but keeps its size.
	 */
	public static OneCellAnchor loadFromXMLNode(Node content) {
		OneCellAnchor img = new OneCellAnchor();
		img.properties = Properties.MOVE_BUT_DONT_SIZE_WITH_CELLS;
		img.contentXml = content;
		return img;
	}

	/**
	 * Builds an anchor at cell 0 with zero offsets and size, holding the default picture. The
	 * element is created in the drawing's document but not appended to it here.
	 */
	public static OneCellAnchor createFromDefault(DrawingContainer dc) {
		OneCellAnchor img = new OneCellAnchor();
		Document doc = dc.contentXML.getOwnerDocument();
		Element anchor = doc.createElement(tagName);
		Element from = doc.createElement(fromXPath);
		// Marker children go in the order col, colOff, row, rowOff, as the marker schema requires.
		String[] markers = { "xdr:col", "xdr:colOff", "xdr:row", "xdr:rowOff" };
		for (String marker : markers) {
			Element e = doc.createElement(marker);
			e.appendChild(doc.createTextNode("0"));
			from.appendChild(e);
		}
		anchor.appendChild(from);
		Element ext = doc.createElement(extXPath);
		ext.setAttribute("cx", "0");
		ext.setAttribute("cy", "0");
		anchor.appendChild(ext);

		anchor.appendChild(Anchor.getDefaultPictureNode(dc));
		anchor.appendChild(doc.createElement("xdr:clientData"));

		img.properties = Properties.MOVE_BUT_DONT_SIZE_WITH_CELLS;
		img.contentXml = anchor;
		return img;
	}

	/**
	 * Writes the cell's column and row numbers unchanged into xdr:from.
	 */
	public void setFrom(Cell cell) {
		DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:col").setTextContent(Integer.toString(cell.column));
		DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:row").setTextContent(Integer.toString(cell.row));
	}

	public Anchor.Marker getFrom() {
		Anchor.Marker from = new Anchor.Marker();
		from.col = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:col").getTextContent());
		from.row = Integer.parseInt(DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:row").getTextContent());
		return from;
	}

	/**
	 * Offsets inside the from cell, in EMU.
	 */
	public void setFromOffs(int rowOff, int colOff) {
		DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:rowOff").setTextContent(Integer.toString(rowOff));
		DOMHelper.getNodeByXPath(contentXml, fromXPath + "/xdr:colOff").setTextContent(Integer.toString(colOff));
	}

	/**
	 * Size in EMU, written to the anchor and to the picture's transform.
	 */
	public void setSize(int cx, int cy) {
		Element ext = (Element)DOMHelper.getNodeByXPath(contentXml, extXPath);
		ext.setAttribute("cx", Integer.toString(cx));
		ext.setAttribute("cy", Integer.toString(cy));
		Element picExt = (Element)DOMHelper.getNodeByXPath(contentXml, picSizeXPath);
		picExt.setAttribute("cx", Integer.toString(cx));
		picExt.setAttribute("cy", Integer.toString(cy));
	}
}
