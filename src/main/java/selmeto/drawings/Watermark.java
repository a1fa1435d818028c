package selmeto.drawings;

import selmeto.excel.Relations;
import selmeto.excel.Sheet;
import selmeto.excel.Workbook;
import selmeto.xmlreader.DOMHelper;
import selmeto.ziputil.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Puts a watermark picture into a sheet's page header, the way spreadsheet programs store one: a
 * VML header/footer drawing whose centre-header shape shows the picture, a legacyDrawingHF
 * element pointing at it and the &amp;G code in the odd header. The picture is the blank
 * placeholder watermark.png shipped beside this class.
 */
public class Watermark {

	static final String PICTURE = "watermark.png";

	/**
	 * Worksheet children that come after legacyDrawingHF, and after headerFooter, in schema order.
	 */
	static final String[] AFTER_LEGACY_DRAWING_HF = { "drawingHF", "picture", "oleObjects", "controls",
			"webPublishItems", "tableParts", "extLst" };
	static final String[] AFTER_HEADER_FOOTER = { "rowBreaks", "colBreaks", "customProperties", "cellWatches",
			"ignoredErrors", "smartTags", "drawing", "legacyDrawing", "legacyDrawingHF", "drawingHF", "picture",
			"oleObjects", "controls", "webPublishItems", "tableParts", "extLst" };

	/**
	 * Runs after the sheet's own parts are written; N below is the sheet's sheetID.
	 */
	public void insertWatermark(Sheet sheet) {
		ZipUtil zip = ZipUtil.getZipUtility();
		String id = Sheet.watermarkPrefix + sheet.sheetID;
		String vmlName = "vmlDrawing" + id + ".vml";
		String imageName = "image" + id + ".png";

		// The picture and the VML drawing with its own relations.
		try (InputStream is = Watermark.class.getResourceAsStream(PICTURE)) {
			zip.putEntry("xl/media/" + imageName, is.readAllBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		zip.putEntry("xl/drawings/" + vmlName, getVml().getBytes(StandardCharsets.UTF_8));
		Relations vmlRel = Relations.getEmptyRelations();
		Element rel = addRelation(vmlRel.createXMLNode(), "rId1", Relations.imageURI, "../media/" + imageName);
		zip.putEntry("xl/drawings/_rels/" + vmlName + ".rels", DOMHelper.serializeNode(rel.getOwnerDocument()));

		// The sheet's relations gain rId99N; those already there stay.
		String sheetRelName = "xl/worksheets/_rels/sheet" + sheet.sheetID + ".xml.rels";
		Node rels = (zip.getEntry(sheetRelName) == null) ? Relations.getEmptyRelations().createXMLNode()
				: DOMHelper.parseXMLStream(new ByteArrayInputStream(zip.getEntry(sheetRelName))).getDocumentElement();
		addRelation(rels, "rId" + id, Relations.vmlURI, "../drawings/" + vmlName);
		zip.putEntry(sheetRelName, DOMHelper.serializeNode(rels.getOwnerDocument()));

		// The worksheet points at the drawing, and the odd header shows it in its centre section.
		Document doc = sheet.getDocument();
		Element worksheet = doc.getDocumentElement();
		Element legacy = doc.createElement("legacyDrawingHF");
		legacy.setAttributeNS(DrawingContainer.R_NS, "r:id", "rId" + id);
		insertInOrder(worksheet, legacy, AFTER_LEGACY_DRAWING_HF);

		Node headerFooter = getChild(worksheet, "headerFooter");
		if (headerFooter == null) {
			headerFooter = insertInOrder(worksheet, doc.createElement("headerFooter"), AFTER_HEADER_FOOTER);
		}
		Node oddHeader = getChild(headerFooter, "oddHeader");
		if (oddHeader == null) {
			oddHeader = headerFooter.insertBefore(doc.createElement("oddHeader"), headerFooter.getFirstChild());
		}
		oddHeader.setTextContent(addPictureCode(oddHeader.getTextContent()));

		addContentTypes();
	}

	/**
	 * Puts &amp;G at the start of the centre section. Text with no section code is all centre;
	 * "&amp;&amp;" is a literal ampersand, not a code.
	 */
	static String addPictureCode(String header) {
		for (int i = 0; i < header.length() - 1; i++) {
			if (header.charAt(i) == '&') {
				char code = header.charAt(i + 1);
				if (code == 'C') {
					return header.substring(0, i + 2) + "&G" + header.substring(i + 2);
				}
				if (code == 'L' || code == 'R') {
					return header + "&C&G";
				}
				i++;
			}
		}
		return "&C&G" + header;
	}

	private static Element addRelation(Node relationships, String id, String type, String target) {
		Element tn = relationships.getOwnerDocument().createElement("Relationship");
		tn.setAttribute("Id", id);
		tn.setAttribute("Type", type);
		tn.setAttribute("Target", target);
		relationships.appendChild(tn);
		return tn;
	}

	private static Node getChild(Node parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (localName.equals(n.getLocalName()) || localName.equals(n.getNodeName())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Inserts the element before the first child named in followers, or at the end.
	 */
	private static Node insertInOrder(Node parent, Node element, String[] followers) {
		for (String follower : followers) {
			Node n = getChild(parent, follower);
			if (n != null) {
				return parent.insertBefore(element, n);
			}
		}
		return parent.appendChild(element);
	}

	private static void addContentTypes() {
		ZipUtil zip = ZipUtil.getZipUtility();
		if (zip.getEntry("[Content_Types].xml") == null) {
			return;
		}
		Document tmp = DOMHelper.parseXMLStream(new ByteArrayInputStream(zip.getEntry("[Content_Types].xml")));
		Element types = tmp.getDocumentElement();
		String[][] defaults = { { "vml", "application/vnd.openxmlformats-officedocument.vmlDrawing" },
				{ "png", "image/png" } };
		for (String[] def : defaults) {
			boolean found = false;
			for (Node n = types.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && def[0].equalsIgnoreCase(((Element)n).getAttribute("Extension"))) {
					found = true;
				}
			}
			if (!found) {
				Element el = tmp.createElementNS(types.getNamespaceURI(), "Default");
				el.setAttribute("Extension", def[0]);
				el.setAttribute("ContentType", def[1]);
				// Defaults come before the overrides.
				types.insertBefore(el, types.getFirstChild());
			}
		}
		zip.putEntry("[Content_Types].xml", Workbook.getInstance().serializeTempDoc(tmp));
	}

	private static String getVml() {
		return "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
				+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\">"
				+ "<o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"1\"/></o:shapelayout>"
				+ "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
				+ " path=\"m,l,21600r21600,l21600,xe\" filled=\"f\" stroked=\"f\">"
				+ "<v:stroke joinstyle=\"miter\"/><v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>"
				+ "<o:lock v:ext=\"edit\" aspectratio=\"t\"/></v:shapetype>"
				+ "<v:shape id=\"CH\" o:spid=\"_x0000_s1025\" type=\"#_x0000_t75\""
				+ " style=\"position:absolute;margin-left:0;margin-top:0;width:150pt;height:75pt;z-index:1\">"
				+ "<v:imagedata o:relid=\"rId1\" o:title=\"watermark\"/><o:lock v:ext=\"edit\" rotation=\"t\"/></v:shape>"
				+ "</xml>";
	}
}
