/*
 * Keeps the relationship list of one package part: loadFromXMLNode reads every Relationship
 * element into a map keyed by the number in its rId, then strips the element's children, and
 * createXMLNode later writes the map back into that same element. addJpegImage and addDiagram both
 * go through addFile. An image's bytes are copied into the zip held by ZipUtil under xl/media/,
 * while a chart takes its id from its file name and is parsed from xl/charts/ when that entry
 * exists. The maxid field keeps new image ids above every id already present.
 */
package selmeto.excel;

import selmeto.drawings.Chart;
import selmeto.xmlreader.DOMHelper;
import selmeto.ziputil.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Relations {

	/**
	 * One relationship holds the type URI, the target exactly as written in the XML, and the
	 * target's last path element as fileName. For the chart type the constructor also parses the
	 * chart part from the zip, leaving chart null when there is no such entry.
	 */
	public class Relation {
		
		public String URI		= "";
		public String pathPrefix		= "";
		public String fileName	= "";
		public String path		= "";
		public String target	= "";
		/**
		 * Filled by loadFromXMLNode from TargetMode; while it stays empty, createXMLNode writes no
		 * TargetMode attribute.
		 */
		public String targetMode	= "";
		public Chart chart		= null;
		
		public Relation (String type, String target) {
			URI = type;
			this.target = target;
			fileName = new File(target).getName();
			// The prefix is the target's text before "/" and the file name: "../media/x.jpeg" gives
			// "../media", and a bare "styles.xml" gives "". createXMLNode writes the target itself.
			pathPrefix = target.substring(0, Math.max(0, target.length() - fileName.length() - 1));
			if (URI.equals(chartURI)) {
				if (ZipUtil.getZipUtility().getEntry("xl/charts/" + fileName) != null) {
					chart = Chart.loadFromXMLNode(DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility()
																							  .getEntry("xl/charts/" + fileName))).getFirstChild(), fileName);
				}
			}
		}
		
		public String toString() {
			return "[Relation: Type:" + URI + " Target:" + pathPrefix + fileName + "]\n"; 
		}
	}
	
	
	public final static String imageURI 			= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
	public final static String chartURI 			= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";
	public final static String worksheetURI 		= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
	public final static String styleURI 			= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
	public final static String printerSettingsURI 	= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/printerSettings";
	public final static String themeURI 			= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
	public final static String diagramDataURI 		= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData";
	public final static String diagramColorURI 		= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramColors";
	public final static String diagramQuickStyleURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramQuickStyle";
	public final static String diagramLayoutURI 	= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramLayout";
	public final static String calcChainURI 		= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/calcChain";
	public final static String drawingURI 			= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
	public final static String vmlURI 				= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing";

	public final static String relationsURI = "http://schemas.openxmlformats.org/package/2006/relationships";
	
	/**
	 * Keyed by the number after "rId", so key 7 goes out as Id "rId7". Hashtable enumeration has
	 * no set order, so each loop here visits ids in no particular order.
	 */
	Hashtable<Integer, Relation> embeddedFiles = new Hashtable<Integer, Relation> ();

	/**
	 * loadFromXMLNode removes this element's children and createXMLNode appends the map's entries
	 * to it, so the order of use is load, change, then create.
	 */
	Node 	contentXML = null;
	
	public final static String tagName 		= "Relationships";
	final static String childTagName 	= "Relationship";
	
	/**
	 * The highest relation id seen. A new image takes the next value, ++maxid; a chart keeps its
	 * own number and raises maxid to it.
	 */
	int maxid = 0;
	
	/**
	 * Returns first found relation of given type
	 */
	public Relation getFirstRelationByType(String type) {
		// First means first enumerated, not lowest id; null when no relation has the type.
		for (Enumeration<Integer> keys = embeddedFiles.keys(); keys.hasMoreElements();) {
			Integer element = keys.nextElement();
			if (embeddedFiles.get(element).URI.equals(type)) return embeddedFiles.get(element); 
		}
		return null;
	}


	/**
	 * Returns id of relationship that points to file which name is provided
	 */
	public int getRefId(String fileName) {
		// Matches the bare file name whatever the folder or type; -1 when nothing matches.
		for (Enumeration<Integer> keys = embeddedFiles.keys(); keys.hasMoreElements();) {
			Integer element = keys.nextElement();
			if (embeddedFiles.get(element).fileName.equals(fileName)) return element.intValue(); 
		}
		return -1;
	}

	
	/**
	 * Returns file name for given relation id  
	 */
	public String getObjectName(int imgId) {
		return embeddedFiles.get(imgId).fileName;
	}


	/**
	 * Adds a jpeg image to Media folder. Returns image id to be used in drawing1.xml
	 */
	public int addJpegImage(String fileName, String folder) {
		// The suffix check is case-sensitive, so ".jpg" is rejected. A rejected file returns -1
		// rather than a new id.
		if (fileName.endsWith(".jpeg") == false) {
			System.err.println("ERROR: Only .jpeg files are allowed to be embedded as image.");
			return -1;
		}

		Relation rel = new Relation (imageURI, "../media/" + fileName);
		rel.path = "xl/media/"; 
		return addFile(fileName, folder, rel);
	}

	/**
	 * No bytes are copied for a chart; the Relation constructor parses xl/charts/<name> if the zip
	 * already holds it.
	 */
	public int addDiagram(String fileName) {
		Relation rel = new Relation (chartURI, "../charts/" + fileName);
		rel.path = "xl/charts/";
		return addFile(fileName, null, rel);
	}

	
	
	private int addFile(String fileName, String folder, Relation rel) {
		String fullFileName = 	(folder == null) ?	fileName :  
											folder + File.separatorChar + fileName;
		// A name already registered with the same type returns its existing id, so adding one
		// image twice stores it once.
		int res = getRefId(fileName);
		if (res != -1 && embeddedFiles.get(res).URI.equals(rel.URI)) return res;
		if (fileName.indexOf(File.separatorChar) != -1) {
			System.err.println("ERROR: Path separator was found '/' in file name: " + fileName);
			return -1;
		}
		if (imageURI.equals(rel.URI)) {
			// The relation is registered only after the bytes are put into the zip. On an
			// IOException nothing is added and -1 is returned.
			try (FileInputStream fr = new FileInputStream(fullFileName)) {
				byte[] buffer = new byte[(int) (new File(fullFileName)).length()];
				fr.read(buffer);
				ZipUtil.getZipUtility().putEntry(rel.path + fileName, buffer);
				embeddedFiles.put(++maxid, rel);
			} catch (IOException e) {
				System.err.println("ERROR: file: " + fullFileName + " was not found.");
				return -1;
			}
		} else if (chartURI.equals(rel.URI)) {
			// chart file names look like chartN.xml, N becomes the relation id
			int i = Integer.parseInt(fileName.substring(5, fileName.length() - 4));
			// With "chart12.xml", substring(5, 7) is "12", so the entry is stored under 12 and
			// replaces any relation already at that key.
			embeddedFiles.put(i, rel);
			maxid = Math.max(maxid, i);
		}
		return maxid;
	}

	
	public void loadFromXMLNode (Node node) {
		embeddedFiles = new Hashtable<Integer, Relation>();
		maxid = 0;
		
		contentXML = node;
		// For a node of another name the map stays empty, though contentXML is still set.
		if (node.getNodeName().equals("Relationships") == false) return;
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			
			// Every child is cast to Element, so no text or comment node may sit between the
			// Relationship elements.
			Element tn = (Element)nl.item(i);
			if (tn.getNodeName().equals("Relationship")) { 
				// An Id of "rId7" loses its first three characters and parses as 7.
				Integer id = Integer.parseInt(tn.getAttribute("Id").substring(3));
				maxid = Math.max(maxid, id);
				embeddedFiles.put(id, new Relation (tn.getAttribute("Type"), tn.getAttribute("Target")));
				// getAttribute returns an empty string when TargetMode is absent.
				embeddedFiles.get(id).targetMode = tn.getAttribute("TargetMode");
			}
		}
		
		// Children are removed only after the loop, walking siblings rather than indexes because
		// the child NodeList is live and shrinks with each removal; with no children the first
		// item is null and nothing is removed.
		Element tn = (Element)nl.item(0);
		while (tn != null) {
			Element dummy = tn;
			tn = (Element)tn.getNextSibling();
			contentXML.removeChild(dummy);
		}
	}
	
	

	public Node createXMLNode() {
		for (Enumeration<Integer> keys = embeddedFiles.keys(); keys.hasMoreElements();) {
			Integer rsId = keys.nextElement();
			Element tn = contentXML.getOwnerDocument().createElement("Relationship");
			tn.setAttribute("Id", "rId"+ rsId);
			Relation rel = embeddedFiles.get(rsId);
			tn.setAttribute("Type", rel.URI);
			tn.setAttribute("Target", rel.target);
			if (!rel.targetMode.isEmpty()) tn.setAttribute("TargetMode", rel.targetMode);
			contentXML.appendChild(tn);
		}
			
		return contentXML;
	}


	/**
	 * Replaces all relations with one drawing relation under id i, targeting
	 * ../drawings/drawing<i>.xml; maxid stays as it was.
	 */
	public void putRelation(String suffix, String target, int i) {
		embeddedFiles = new Hashtable<Integer, Relation>();
		
		embeddedFiles.put(i, new Relation (drawingURI, "../drawings/drawing" + i + ".xml"));
	}
	
	/**
	 * The root carries the relationships namespace; loading it makes that root contentXML with an
	 * empty map and maxid 0.
	 */
	public static Relations getEmptyRelations(){	
		Relations sr = new Relations();
		Document doc = DOMHelper.getNewDocument();
		Element tn = doc.createElement(tagName);
		tn.setAttribute("xmlns", relationsURI);
		doc.appendChild(tn);
		sr.loadFromXMLNode(doc.getFirstChild());
		return sr;
	}

}
