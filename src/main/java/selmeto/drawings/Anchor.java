package selmeto.drawings;

import selmeto.excel.Range;
import selmeto.excel.Relations;
import selmeto.xmlreader.DOMHelper;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One anchor element of a drawing (xdr:twoCellAnchor, xdr:oneCellAnchor or xdr:absoluteAnchor)
 * together with what it holds. Paths are evaluated relative to contentXml, the anchor element.
 */
public abstract class Anchor {

	public enum ContentType { PICTURE, DIAGRAM, UNSUPPORTED }

	public enum Properties { MOVE_AND_SIZE_WITH_CELLS, MOVE_BUT_DONT_SIZE_WITH_CELLS }

	/**
	 * A cell marker as in xdr:from, 0-based.
	 */
	public static class Marker {
		public int col;
		public int row;
	}

	final static String blipXPath = "xdr:pic/xdr:blipFill/a:blip";
	final static String chartXPath = "a:graphic/a:graphicData/c:chart";

	public Node contentXml = null;
	public ContentType type = ContentType.UNSUPPORTED;
	public Properties properties = null;
	public Chart chart = null;
	public HashMap<String, Vector<Range>> ranges = new HashMap<String, Vector<Range>>();

	public void setPicRefId(int newFilePositionInPkg, Relations relations) {
		((Element)DOMHelper.getNodeByXPath(contentXml, blipXPath)).setAttribute("r:embed", "rId" + newFilePositionInPkg);
	}

	/**
	 * "rId5" gives 5.
	 */
	public int getPicRefId() {
		return Integer.parseInt(((Element)DOMHelper.getNodeByXPath(contentXml, blipXPath)).getAttribute("r:embed").substring(3));
	}

	public int getDiagramRefId() {
		return Integer.parseInt(((Element)getChartNode(contentXml)).getAttribute("r:id").substring(3));
	}

	/**
	 * Points the chart frame at relation rIdN, and the chart at the part that relation names.
	 */
	public void setDiagramRefId(int newRefId, Relations relations) {
		((Element)getChartNode(contentXml)).setAttribute("r:id", "rId" + newRefId);
		chart.fileName = relations.getObjectName(newRefId);
	}

	/**
	 * The c:chart of the anchor element's graphic frame, or null when it holds none.
	 */
	static Node getChartNode(Node anchor) {
		Node frame = DOMHelper.getNodeByXPath(anchor, "xdr:graphicFrame");
		return (frame == null) ? null : DOMHelper.getNodeByXPath(frame, chartXPath);
	}

	/**
	 * A copy of the same class with its own element, chart and ranges.
	 */
	@Override
	public Anchor clone() {
		Anchor a;
		try {
			a = getClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		a.contentXml = contentXml.cloneNode(true);
		a.type = type;
		a.properties = properties;
		if (chart != null) {
			a.chart = chart.clone();
		}
		return a;
	}

	/**
	 * An xdr:pic made in the container's document, with a cNvPr id unique in the drawing, an
	 * empty r:embed and a zero-sized transform.
	 */
	public static Node getDefaultPictureNode(DrawingContainer dc) {
		Document doc = dc.contentXML.getOwnerDocument();
		int maxId = 0;
		for (Anchor a : dc.anchors) {
			NodeList nl = ((Element)a.contentXml).getElementsByTagName("*");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				if (e.getNodeName().endsWith("cNvPr") && !"".equals(e.getAttribute("id"))) {
					maxId = Math.max(maxId, Integer.parseInt(e.getAttribute("id")));
				}
			}
		}

		Element pic = doc.createElement("xdr:pic");
		Element nvPicPr = doc.createElement("xdr:nvPicPr");
		Element cNvPr = doc.createElement("xdr:cNvPr");
		cNvPr.setAttribute("id", Integer.toString(maxId + 1));
		cNvPr.setAttribute("name", "Picture " + (maxId + 1));
		nvPicPr.appendChild(cNvPr);
		nvPicPr.appendChild(doc.createElement("xdr:cNvPicPr"));
		pic.appendChild(nvPicPr);

		Element blipFill = doc.createElement("xdr:blipFill");
		Element blip = doc.createElement("a:blip");
		blip.setAttribute("r:embed", "");
		blipFill.appendChild(blip);
		Element stretch = doc.createElement("a:stretch");
		stretch.appendChild(doc.createElement("a:fillRect"));
		blipFill.appendChild(stretch);
		pic.appendChild(blipFill);

		Element spPr = doc.createElement("xdr:spPr");
		Element xfrm = doc.createElement("a:xfrm");
		Element off = doc.createElement("a:off");
		off.setAttribute("x", "0");
		off.setAttribute("y", "0");
		xfrm.appendChild(off);
		Element ext = doc.createElement("a:ext");
		ext.setAttribute("cx", "0");
		ext.setAttribute("cy", "0");
		xfrm.appendChild(ext);
		spPr.appendChild(xfrm);
		Element geom = doc.createElement("a:prstGeom");
		geom.setAttribute("prst", "rect");
		geom.appendChild(doc.createElement("a:avLst"));
		spPr.appendChild(geom);
		pic.appendChild(spPr);

		return pic;
	}
}
