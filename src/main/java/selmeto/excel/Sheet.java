package selmeto.excel;

import selmeto.condition.Condition;
import selmeto.condition.ConditionalFormat;
import selmeto.drawings.AbsoluteAnchor;
import selmeto.drawings.Anchor;
import selmeto.drawings.Chart;
import selmeto.drawings.DrawingContainer;
import selmeto.drawings.OneCellAnchor;
import selmeto.drawings.TwoCellAnchor;
import selmeto.drawings.Watermark;
import selmeto.formula.Formula;
import selmeto.formula.FormulaManager;
import selmeto.param.ParamManager;
import selmeto.xmlreader.DOMHelper;
import selmeto.xmlreader.RVDReader;
import selmeto.ziputil.ZipUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One worksheet: the parsed DOM plus rows, column styles, merges, page breaks, conditional
 * formats, pictures and diagrams. rebuiltSheetData writes the edited state back into the DOM.
 */
public class Sheet
{
	public Vector<Formula> formulas; // Formulas in the sheet.

	public TreeMap<Integer, Row> rows; // Rows in the sheet.

	public Vector<Vector<String>> columnStyles; // Columnwise styles.

	private HashSet<Integer> insertedColStyles; // Already inserted col styles.

	public String sheetName; // Name of the sheet.
	public int sheetID; // ID of the sheet.

	private Document document; // XML Document of the current sheet.
 
	public int bottomRowIdx, topRowIdx; // Indexes of the first and last rows.
	public Vector<Cell> formulaCells; // If there are volatile formulas in the
					  // sheet, this Vector will contain all of these
					  // formula cells for recalculation.

	public Vector<Range> mergeRanges; // Ranges that have to be merged in this
					  // sheet.
	public Vector<String> mergeCells; // Merged cells of the sheet.

	public TreeMap<Integer, Vector<Range>> pictures; // Pictures in the sheet.
	public TreeMap<Integer, Hashtable<String, NamedRange>> diagramDataRanges; // Ranges corresponding to charts.
	public TreeMap<Integer, Vector<Range>> diagramPosRanges; // Ranges corresponding to charts.

	public Vector<ConditionalFormat> condForms; // Conditional formattings in the
						    // sheet.
	public Vector<Integer> rowBreaks; // Page breaks after these rows.
	public Vector<Integer> colBreaks; // Page breaks after these columns.

	public DrawingContainer dc; // Pictures (and diagrams) must be inserted here!
	public Relations drawingRel; // All needed relations for inserted items.

	public Relations sheetRel; // All needed sheet relations.

	public static final String drawingPrefix = "66"; // Constant prefix for the
							 // fileNames of the
							 // generated drawings.
	public static final String watermarkPrefix = "99"; // Constant prefix for the
							 // fileNames of the
							 // generated watermarks.
	public String header, footer; // Header and Footer of the sheet.
	public Vector<String> headerNames, footerNames; // Fieldnames used in header and footer.

	/**
	 * These static matchers are shared by every Sheet; each use resets them before searching.
	 */
	private static Pattern PIPE_PATTERN = Pattern.compile("[|]");
	private static Matcher pipeMatcher = PIPE_PATTERN.matcher("");

	/**
	 * Matches one %%...%% placeholder containing no percent sign.
	 */
	private static Pattern NAME_PATTERN = Pattern.compile("%%[^%]+%%");
	private static Matcher nameMatcher = NAME_PATTERN.matcher("");

	private static Pattern PARAM_PATTERN = Pattern.compile("%%[^%]+%%");
	private static Matcher paramMatcher = PARAM_PATTERN.matcher("");

	{
		this.formulas = new Vector<Formula>();
		this.rows = new TreeMap<Integer, Row>();
		this.columnStyles = new Vector<Vector<String>>();
		this.insertedColStyles = new HashSet<Integer>();

		this.bottomRowIdx = 0;
		this.topRowIdx = 0;

		this.formulaCells = new Vector<Cell>();

		this.mergeRanges = new Vector<Range>();
		this.mergeCells = new Vector<String>();

		this.pictures = new TreeMap<Integer, Vector<Range>>();
		this.diagramDataRanges = new TreeMap<Integer, Hashtable<String, NamedRange>>();
		this.diagramPosRanges = new TreeMap<Integer, Vector<Range>>();
		this.condForms = new Vector<ConditionalFormat>();

		this.rowBreaks = new Vector<Integer>();
		this.colBreaks = new Vector<Integer>();

		this.dc = null;
		this.drawingRel = null;

		this.sheetRel = null;

		this.header = null;
		this.footer = null;
		this.headerNames = new Vector<String>();
		this.footerNames = new Vector<String>();
	} /* constructor */

	/**
	 * Loads the sheet from an XML node.
	 * 	
	 * @param node XML node to load from 
	 * @param sheetID ID of the sheet
	 */
	public Sheet loadFromXMLNode(Node node, int sheetID)
	{
		this.sheetName = node.getAttributes().getNamedItem("name").getNodeValue(); // Get the name of the sheet.
		this.sheetID = sheetID; // Keep the ID of the sheet.

		// Sheet files are found by ID: sheetID 3 reads xl/worksheets/sheet3.xml.
		this.document = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/worksheets/sheet" + this.sheetID + ".xml"))); // The original sheet xml file.

		// Parse the relation file for this sheet if exists.
		if(ZipUtil.getZipUtility().getEntry("xl/worksheets/_rels/" + "sheet" + this.sheetID + ".xml.rels") != null)
		{
			this.sheetRel = new Relations();
			this.sheetRel.loadFromXMLNode(DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/worksheets/_rels/" + "sheet" + this.sheetID + ".xml.rels"))).getFirstChild());

			// If there is a drawing in this sheet, get it's filename from it's relation and get the content of the drawing.
			if(this.sheetRel.getFirstRelationByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing") != null)
			{
				String fileName = this.sheetRel.getFirstRelationByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing").fileName;
				if(ZipUtil.getZipUtility().getEntry("xl/drawings/" + fileName) != null)
				{
					this.dc = new DrawingContainer();
					this.dc.loadFromXMLNode(DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/drawings/" + fileName))).getFirstChild());
				
					// drawingRel is created even with no .rels entry, so later code can add
					// pictures and charts to it. A read failure is only printed.
					this.drawingRel = new Relations();
					if(ZipUtil.getZipUtility().getEntry("xl/drawings/_rels/" + fileName + ".rels") != null)
						try
							{ this.drawingRel.loadFromXMLNode(DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/drawings/_rels/" + fileName + ".rels"))).getFirstChild()); }
						catch(Exception e) { e.printStackTrace(); }
				} /* if */
			} /* if */
		} /* if */

		// All elements of this sheet.
		NodeList elements = DOMHelper.getNodeByXPath(this.document, "worksheet").getChildNodes();

		// Check each element, and process those one we know:
		for(int i = 0; i < elements.getLength(); i++)
		{
			if(elements.item(i).getLocalName().equals("cols")) // This shows the styles of all columns in the sheet.
			{
				NodeList cols = DOMHelper.getNodeByXPath(this.document, "worksheet/cols").getChildNodes();
				
				// Get the interesting properties for all columns.
				for(int j = 0; j < cols.getLength(); j++)
				{
					String min = cols.item(j).getAttributes().getNamedItem("min").getNodeValue();
					String max = cols.item(j).getAttributes().getNamedItem("max").getNodeValue(); 
					String style = null; 
					String width = null; 
					String customWidth = null; 
					String bestFit = null; 
					String outlineLevel = null; 
					String hidden = null;

					if(cols.item(j).getAttributes().getNamedItem("style") != null)
						style = cols.item(j).getAttributes().getNamedItem("style").getNodeValue();
					if(cols.item(j).getAttributes().getNamedItem("width") != null)
						width = cols.item(j).getAttributes().getNamedItem("width").getNodeValue();
					if(cols.item(j).getAttributes().getNamedItem("customWidth") != null)
						customWidth = cols.item(j).getAttributes().getNamedItem("customWidth").getNodeValue();
					if(cols.item(j).getAttributes().getNamedItem("bestFit") != null)
						bestFit = cols.item(j).getAttributes().getNamedItem("bestFit").getNodeValue();
					if(cols.item(j).getAttributes().getNamedItem("outlineLevel") != null)
						outlineLevel = cols.item(j).getAttributes().getNamedItem("outlineLevel").getNodeValue();
					if(cols.item(j).getAttributes().getNamedItem("hidden") != null)
						hidden = cols.item(j).getAttributes().getNamedItem("hidden").getNodeValue();

					// Fixed eight-slot layout shared by getColumnStyle, copyStyles and the
					// rebuild: min, max, style, width, customWidth, bestFit, outlineLevel, hidden.
					// Absent attributes are stored as null.
					Vector<String> params = new Vector<String>();
					params.addElement(min);
					params.addElement(max);
					params.addElement(style);
					params.addElement(width);
					params.addElement(customWidth);
					params.addElement(bestFit);
					params.addElement(outlineLevel);
					params.addElement(hidden);

					this.columnStyles.addElement(params);
				} /* for */
			} /* if */
			else if(elements.item(i).getLocalName().equals("mergeCells")) // This shows the merged cells in this sheet.
			{
				NodeList merges = DOMHelper.getNodeByXPath(this.document, "worksheet/mergeCells").getChildNodes();

				// Process these merged cells... if there are any... ;)
				for(int j = 0; j < merges.getLength(); j++)
				{
					Range r = Range.decodeRangeExpr(merges.item(j).getAttributes().getNamedItem("ref").getNodeValue());
					r.sheetName = this.sheetName;
					this.mergeRanges.addElement(r);
				} /* for */
			} /* if */
			else if(elements.item(i).getLocalName().equals("headerFooter")) // This section shows the layout of header
											// and footer.
			{
				NodeList parts = DOMHelper.getNodeByXPath(this.document, "worksheet/headerFooter").getChildNodes();

				for(int j = 0; j < parts.getLength(); j++)
					if("oddHeader".equals(parts.item(j).getNodeName()))
						getEmptyHeaderFooter(parts.item(j).getTextContent(), true);
					else if("oddFooter".equals(parts.item(j).getNodeName()))
						getEmptyHeaderFooter(parts.item(j).getTextContent(), false);
			} /* if */
			else if(elements.item(i).getLocalName().equals("rowBreaks") == true) // Horizontal page breaks.
			{
				NodeList breaks = DOMHelper.getNodeByXPath(this.document, "worksheet/rowBreaks").getChildNodes();
				for(int j = 0; j < breaks.getLength(); j++)
					if("brk".equals(breaks.item(j).getNodeName()))
						this.rowBreaks.addElement(Integer.parseInt(breaks.item(j).getAttributes().getNamedItem("id").getNodeValue()));
			} /* if */
			else if(elements.item(i).getLocalName().equals("colBreaks") == true) // Vertical page breaks.
			{
				NodeList breaks = DOMHelper.getNodeByXPath(this.document, "worksheet/colBreaks").getChildNodes();
				for(int j = 0; j < breaks.getLength(); j++)
					if("brk".equals(breaks.item(j).getNodeName()))
						this.colBreaks.addElement(Integer.parseInt(breaks.item(j).getAttributes().getNamedItem("id").getNodeValue()));
			} /* if */
			else if(elements.item(i).getLocalName().equals("conditionalFormatting"))
			{
				Node conditionalFormatting = elements.item(i);

				if(conditionalFormatting != null)
				{
					// sqref holds space-separated areas. Each area becomes its own
					// ConditionalFormat carrying its own copies of all rules, so "A1:B2 D4" yields
					// two entries.
					String[] rangeStr = conditionalFormatting.getAttributes().getNamedItem("sqref").getNodeValue().split(" ");
					Vector<Range> refRanges = new Vector<Range>();
					for(int k = 0; k < rangeStr.length; k++)
					{
						// Get all ranges that the conditions are included in.
						Range r = Range.decodeRangeExpr(rangeStr[k]);
						if(r.sheetName == null) r.sheetName = this.sheetName;
						refRanges.addElement(r);
					} /* for */

					for(int z = 0; z < refRanges.size(); z++)
					{
						Range r = refRanges.elementAt(z);
						ConditionalFormat cf = new ConditionalFormat(r);

						// Get all the conditions within this conditionalFormatting element.
						for(int j = 0; j < conditionalFormatting.getChildNodes().getLength(); j++)
						{
							Node cfRule = conditionalFormatting.getChildNodes().item(j);

							if("cfRule".equals(cfRule.getNodeName()))
							{
								// Get all the formulas in the condition.
								Vector<Node> formulas = new Vector<Node>();

								for(int l = 0; l < cfRule.getChildNodes().getLength(); l++)
								{
									Node formula = cfRule.getChildNodes().item(l);

									if("formula".equals(formula.getNodeName().toLowerCase()))
									{
										Node clone = formula.cloneNode(true);
										String formulaText = clone.getTextContent();
										Vector<Range> formulaReferences = FormulaManager.getReferences(formulaText, this.sheetName);
										String realFormula = FormulaManager.getSignedFormula(formulaText);

										// When a rule's only reference is a single cell that is
										// the top-left of one of the sqref areas, the formula is
										// rewritten to point at the top-left of the area this copy
										// belongs to. Example: sqref "A1:A5 C1:C5" with a rule on
										// A1 gives C1 in the C1:C5 copy.
										if(formulaReferences.size() == 1 &&
										   isLeftUpperOfRanges(refRanges, formulaReferences.lastElement()) == true)
										{
											Vector<Range> tmpV = new Vector<Range>();

											Range tmpR = new Range();
											tmpR.singleCell = true;
											tmpR.left = r.left;
											tmpR.top = r.top;
											tmpR.width = 1;
											tmpR.height = 1;
											tmpV.addElement(tmpR);
											clone.setTextContent(FormulaManager.getWritableFormula(realFormula, tmpV, this.sheetName));
										} /* if */
										formulas.addElement(clone);
									} /* if */
								} /* for */

								// The rule node is deep-cloned for every area, so the formula
								// elements the rebuild appends to c.cfRule stay with one
								// ConditionalFormat.
								cf.addCondition(new Condition(cfRule.cloneNode(true), r.top.intValue(), r.left.intValue(), this.sheetName, formulas));
							} /* if */
						} /* for */

						this.condForms.addElement(cf);
					} /* for */
				} /* if */
			} /* if */
		} /* for */

		// Get all the rows from the document.
		NodeList rows = DOMHelper.getNodeByXPath(this.document, "worksheet/sheetData").getChildNodes();
		for(int i = 0; i < rows.getLength(); i++)
		{
			// "r" is the 1-based row number, so 0 in topRowIdx means unset. topRowIdx takes the
			// first row read and bottomRowIdx the largest.
			Integer rowidx = Integer.parseInt(rows.item(i).getAttributes().getNamedItem("r").getNodeValue());
			this.rows.put(rowidx, Row.loadFromXMLNode(rows.item(i), this.sheetName)); // Create every single Row object.
			
			// Update our records about the rows that are at the top and bottom of the sheet.
			if(this.bottomRowIdx < rowidx)
				this.bottomRowIdx = rowidx;
			if(this.topRowIdx == 0)
				this.topRowIdx = rowidx;
		} /* for */

		// Process pictures and diagrams when exist.
		if(this.dc != null)
		{
			for(int i = 0; i < this.dc.anchors.size(); i++)
			{
				Anchor anchor = this.dc.anchors.get(i);
				if(anchor.type == Anchor.ContentType.PICTURE)
				{
					// Loads all pictures in the sheet, to their original places.
					if(anchor instanceof AbsoluteAnchor)
						this.pictures.put(i, null);
					else if(anchor instanceof OneCellAnchor)
					{
						Anchor.Marker from = ((OneCellAnchor)anchor).getFrom();
						Range r = new Range();
						// Drawing markers are 0-based and Range is 1-based: a marker at column 0,
						// row 4 becomes left 1, top 5.
						r.left = from.col + 1;
						r.top = from.row + 1;
						r.width = 1;
						r.height = 1;
						r.singleCell = true;

						Vector<Range> v = new Vector<Range>();
						v.addElement(r);
					
						pictures.put(i, v);
					} /* if */
					else if(anchor instanceof TwoCellAnchor)
					{
						Anchor.Marker from = ((TwoCellAnchor)anchor).getFrom();
						Anchor.Marker to = ((TwoCellAnchor)anchor).getTo();
						Range r = new Range();
						r.left = from.col + 1;
						r.top = from.row + 1;
						// Both markers are inclusive, so a span from column 2 to column 4 gives
						// width 3.
						r.width = to.col - from.col + 1;
						r.height = to.row - from.row + 1;
						r.singleCell = false;

						Vector<Range> v = new Vector<Range>();
						v.addElement(r);
					
						pictures.put(i, v);
					} /* if */
				} /* if */
				else if(anchor.type == Anchor.ContentType.DIAGRAM)
				{
					// The chart comes from the drawing relation named by the anchor. drawingRel
					// exists whenever dc does, since both are set in the same block.
					anchor.chart = this.drawingRel.embeddedFiles.get(anchor.getDiagramRefId()).chart;

					if(anchor instanceof OneCellAnchor)
					{
						// Load all diagrams in the sheet, to their original
						// places.
						Anchor.Marker from = ((OneCellAnchor)anchor).getFrom();
						Range r = new Range();
						r.left = from.col + 1;
						r.top = from.row + 1;
						r.width = 1;
						r.height = 1;
						r.singleCell = true;

						Vector<Range> v = new Vector<Range>();
						v.addElement(r);

						this.diagramPosRanges.put(i, v);

						// Besides building the map, this clears the sample values under the
						// chart's ranges and collapses the found NamedRanges to their top-left
						// cell.
						Hashtable<String, NamedRange> h = getBPLSERRXYHash(this.drawingRel.embeddedFiles.get(anchor.getDiagramRefId())); // Update all graphs belonging to this diagram through the Range class.
						this.diagramDataRanges.put(i, h);
						if(h.get("cat") != null && h.get("cat").CHRO == true)
							anchor.chart.CHRO = true;
						for(String key : h.keySet())
						{
							NamedRange nr = h.get(key);
							// Adds an empty range vector to every data NamedRange. The rebuild
							// reads these by position, pairing slot j with the j-th position range
							// of the diagram.
							if(nr != null) nr.BPLRXYSERranges.addElement(new Vector<Range>());
						} /* for */
					} /* if */
					else if(anchor instanceof TwoCellAnchor)
					{
						Anchor.Marker from = ((TwoCellAnchor)anchor).getFrom();
						Anchor.Marker to = ((TwoCellAnchor)anchor).getTo();
						Range r = new Range();
						r.left = from.col + 1;
						r.top = from.row + 1;
						r.width = to.col - from.col + 1;
						r.height = to.row - from.row + 1;
						r.singleCell = false;

						Vector<Range> v = new Vector<Range>();
						v.addElement(r);

						this.diagramPosRanges.put(i, v);

						Hashtable<String, NamedRange> h = getBPLSERRXYHash(this.drawingRel.embeddedFiles.get(anchor.getDiagramRefId())); // Update all graphs belonging to this diagram through the Range class.
						this.diagramDataRanges.put(i, h);
						if(h.get("cat") != null && h.get("cat").CHRO == true)
							anchor.chart.CHRO = true;
						for(String key : h.keySet())
						{
							NamedRange nr = h.get(key);
							if(nr != null) nr.BPLRXYSERranges.addElement(new Vector<Range>());
						} /* for */
					} /* if */
				} /* if */
			} /* for */
		} /* if */

		return this;
	} /* loadFromXMLNode() */

	/**
	 * Returns the style index of a column.
	 * 	
	 * @param column Index of the column
	 * 
	 * @return Style index of the column, 0 if none is set
	 */
	public Integer getColumnStyle(int column)
	{
		// The first entry whose inclusive min..max covers column decides: an entry 2..5 with style
		// "7" gives 7 for column 4. A null or non-numeric style slot gives 0.
		for(int i = 0; i < this.columnStyles.size(); i++)
		{
			Vector<String> params = this.columnStyles.elementAt(i);
			if(Integer.parseInt(params.elementAt(0)) <= column && Integer.parseInt(params.elementAt(1)) >= column)
			{
				try { return Integer.parseInt(params.elementAt(2)); }
				catch(Exception e) { return 0; }
			} /* if */
		} /* for */

		return 0;
	} /* getColumnStyle() */

	/**
	 * Returns true if the given column ID marks a single columt.
	 * 	
	 * @param column column ID
	 *
	 * @return true if the given column ID marks a single column
	 */
	public boolean isColumnStyleSingleColumn(int column)
	{
		// Looks at the first covering entry only. It is true when that entry is exactly
		// column..column; no covering entry gives false.
		for(int i = 0; i < this.columnStyles.size(); i++)
		{
			Vector<String> params = this.columnStyles.elementAt(i);
			if(Integer.parseInt(params.elementAt(0)) <= column && Integer.parseInt(params.elementAt(1)) >= column)
				return Integer.parseInt(params.elementAt(0)) == column && Integer.parseInt(params.elementAt(1)) == column;
		} /* for */

		return false;
	} /* isColumnStyleSingleColumn() */

	// This returns the first column format that fits for the column.
	public Vector<String> getColumnFormat(int column)
	{
		// Returns the stored vector itself, so changing it changes columnStyles.
		for(int i = 0; i < this.columnStyles.size(); i++)
		{
			Vector<String> params = this.columnStyles.elementAt(i);
			if(Integer.parseInt(params.elementAt(0)) <= column && Integer.parseInt(params.elementAt(1)) >= column)
				return params;
		} /* for */

		return null;
	} /* getColumnFormat() */

	/**
	 * Shifts all rows below rowIndex.
	 * 	
	 * @param rowIndex Index of row
	 * @param amount Number of rows to shift
	 */
	public void shiftRows(int rowIndex, int amount)
	{
		// All rows that need to be moved are inside of a TreeMap, further processing is
		// done on this map.

		TreeMap<Integer, Row> temp = new TreeMap<Integer, Row>();
		
		int localTop = this.topRowIdx;
		int localBottom = this.bottomRowIdx;
		
		// Moved rows are parked in temp first, so a row moved down by a positive amount does not
		// overwrite a row not yet visited. This moves rows and page breaks only; callers shift
		// formula references with Workbook.shiftReferences themselves. Example: with rows 3..10,
		// shiftRows(5, 2) moves 5..10 to 7..12 and bottomRowIdx becomes 12.
		for(int i = rowIndex; i <= this.bottomRowIdx; i++)
		{
			Row row = this.rows.get(i);
			if(row != null)
			{
				this.rows.remove(i); // Rows will be disassembled.

				row.setRowNum(row.rowNum + amount);
				temp.put(row.rowNum, row); // Data of the row will be copied without problem.

				if(localTop > row.rowNum)
					localTop = row.rowNum;
				if(localBottom < row.rowNum)
					localBottom = row.rowNum;
			} /* if */
		} /* for */

		for(Integer idx : temp.keySet())
			if(idx >= rowIndex)
				this.rows.put(idx, temp.get(idx)); // Rows are put back into the document's row Vector.

		// Page breaks.
		for(int i = 0; i < this.rowBreaks.size(); i++)
		{
			int tmpi = this.rowBreaks.elementAt(i);
			if(tmpi >= rowIndex)
			{
				// Breaks at or after rowIndex move by amount and keep their place in the list: a
				// break on 5 becomes 7 for shiftRows(5, 2).
				this.rowBreaks.removeElementAt(i);
				this.rowBreaks.insertElementAt(tmpi + amount, i);
			} /* if */
		} /* for */

		this.topRowIdx = localTop; // Indexes of the first and last rows are modified.
		this.bottomRowIdx = localBottom;
	} /* shiftRows() */

	/**
	 * Removes the specified row.
	 * 	
	 * @param rowIndex Index of row
	 */
	public void removeRow(int rowIndex)
	{
		// The problem is the same as in shiftRows().

		TreeMap<Integer, Row> temp = new TreeMap<Integer, Row>();
		
		// The row will be disassembled with all data members.
		this.rows.remove(rowIndex);

		// Rows after rowIndex move up by one: removing row 4 from rows 2..6 makes 5 and 6 into 4
		// and 5. bottomRowIdx drops by one and topRowIdx is not touched.
		for(int i = rowIndex+1; i <= this.bottomRowIdx; i++)
		{
			Row row = this.rows.get(i);
			if(row != null)
			{
				this.rows.remove(i);
				row.setRowNum(row.rowNum - 1);
				temp.put(row.rowNum, row);
			} /* if */
		} /* for */

		for(Integer idx : temp.keySet())
			if(idx >= rowIndex)
				this.rows.put(idx, temp.get(idx));

		this.bottomRowIdx--; // The last line is one fewer now.
	} /* removeRow() */

	/**
	 * Overwrites the whole row.
	 * 	
	 * @param row Row
	 * @param rowIndex Index of row
	 */
	public void overwriteRow(Row row, int rowIndex)
	{
		/*
			Before exporting every 10000. row we print out the time
			and the row number if debugLevel was set to 2.
		*/

		if(Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) == 2 && rowIndex % 10000 == 0)
			System.out.println(rowIndex + ": " + (System.currentTimeMillis() - RVDReader.start));

		row.rowNum = rowIndex;
		// The map keeps the clone, not row itself, so callers fetch the stored row again with
		// getRowByIndex before editing it further. row.rowNum is set on the passed object before
		// cloning.
		this.rows.put(rowIndex, row.clone());

		if(this.topRowIdx > rowIndex)
			this.topRowIdx = rowIndex;
		if(this.bottomRowIdx < rowIndex)
			this.bottomRowIdx = rowIndex;
	} /* overwriteRow() */

	/**
	 * Shifts the inserted cells.
	 * 	
	 * @param range Range
	 * @param fromRow Index of the first row to be shifted
	 * @param fromColumn Index of the first column to be shifted
	 * @param columnCount Number of columns
	 * @param rowCount Number of rows
	 * @param whole Whether the whole table or just a given range is processed
	 */
	public void shiftCellsDown(NamedRange range, int fromRow, int fromColumn, int columnCount, int rowCount, boolean whole)
	{
		if(whole == false)
		{
			// Rows are walked from the bottom up so each row's cells move into a row whose own
			// cells have already moved out. Example with rowCount 2: row 10's cells go to 12
			// before row 8's go to 10.
			for(int i = this.bottomRowIdx; i >= fromRow || i == this.bottomRowIdx; i--)
			{
				if(fromRow > this.bottomRowIdx) break;
				Row row = this.rows.get(i);
				if(row != null)
				{
					Row plusRow = this.rows.get(i + rowCount);
					if(plusRow == null)
					{
						plusRow = new Row(i+rowCount, row.outLineLevel);
						this.rows.put(i+rowCount, plusRow);
						if(this.bottomRowIdx < i + rowCount) this.bottomRowIdx = i + rowCount;
					} /* if */

					for(int j = fromColumn; j < fromColumn + columnCount; j++)
					{
						Cell cell = row.getCellByIndex(j);
						if(cell != null)
						{
							row.cells.remove(j);

							plusRow.insertCell(cell, j, true);

							if(cell.cellStyle == null || "0".equals(cell.cellStyle))
								cell.cellStyle = this.getStyle(j, i);
						} /* if */
						else
						{
							Cell emptyCell = Cell.getEmptyCell(j, this.sheetName);
							// empty cell
							emptyCell.cellStyle = this.getStyle(j, i);
							emptyCell.row = plusRow.rowNum;

							plusRow.insertCell(emptyCell, j, true);
						} /* else */
					} /* for */
				} /* if */
			} /* for */

			// Fills the freed rows fromRow..fromRow+rowCount-1 from the range's template cells. A
			// row is filled only when the row rowCount above it exists.
			for(int i = 0; i < rowCount; i++)
			{
				Row row = this.rows.get(fromRow - rowCount + i);
				Row plusRow = this.rows.get(fromRow + i);

				if(plusRow == null)
				{
					Row n = new Row(fromRow + i, 0);
					this.rows.put(fromRow + i, n);
					plusRow = this.rows.get(fromRow + i);
				} /* if */

				if(row != null)
				{
					for(int j = 0; j < columnCount; j++)
					{
						Cell ec = range.getRangeCell(i, fromColumn + j - range.left);
						if(ec != null)
						{
							Cell c = Cell.getEmptyCell(ec);
							
							// A formula cell is moved by the distance between the target row and
							// the row its formula was defined on: defined on row 5 and written to
							// row 9, it is shifted by 4.
							if(c.formulaIndex != -1)
								c.shiftRanges(plusRow.rowNum - FormulaManager.getFormula(c.formulaIndex, this.sheetName).row, 0);
							else
								c.cellValue = ec.cellValue;

							c.row = plusRow.rowNum;

							if(ec.cellStyle == null || "0".equals(ec.cellStyle)) c.cellStyle = this.getStyle(fromColumn + j, i);

							plusRow.insertCell(c, j + fromColumn, true);
						} /* if */
						else
						{
							Cell emptyCell = Cell.getEmptyCell(fromColumn + j, this.sheetName); 
							emptyCell.cellStyle = this.getStyle(fromColumn + j - 1, i);
							emptyCell.row = plusRow.rowNum;

							plusRow.insertCell(emptyCell, fromColumn + j, true);
						} /* else */
					} /* for */
				} /* if */
			} /* for */

			return;
		} /* if */

		// Order matters. Existing rows and their page breaks move down and references are shifted
		// before the template rows are written into the freed gap. Writing first would let
		// shiftRows move the new rows as well.
		this.shiftRows(fromRow, rowCount);

		Workbook.shiftReferences(this.sheetName, fromRow, 0, -1, -1, rowCount, 0);

		for(int i = 0; i < rowCount; i++)
		{
			Row row = range.rangeRows.get(i);
			Row newRow = null;
			if(row == null)
			{
				Row n = new Row(fromRow + i, 0);
				n.setRowNum(fromRow + i);
				this.overwriteRow(n, fromRow + i);
				newRow = this.rows.get(fromRow + i);

				String[] styles = range.rowStyles.get(i);
				if(styles != null)
					newRow.setRowStyles(styles);

				for(int j = fromColumn; j < fromColumn + columnCount; j++)
					if(range.left.intValue() <= j && range.left.intValue() + range.width - 1 >= j)
					{
						Cell ec = range.getRangeCell(i, j - range.left.intValue());
						if(ec != null)
						{
							Cell newCell = Cell.getEmptyCell(ec);

							if(newCell.formulaIndex != -1)
								newCell.shiftRanges(newRow.rowNum - FormulaManager.getFormula(newCell.formulaIndex, this.sheetName).row, 0);
							else
								newCell.cellValue = ec.cellValue;

							newRow.insertCell(newCell, j, true);
						} /* if */
					} /* if */
					else
					{
						Row ec = this.rows.get(range.lastInserted[1] + i);
						if(ec != null)
						{
							Cell c = ec.cells.get(Integer.valueOf(j));
							if(c != null)
							{
								Cell newCell = Cell.getEmptyCell(c);
								newCell.cellValue = c.cellValue;
								newCell.row = fromRow + i;

								if(newCell.formulaIndex != -1)
									newCell.shiftRanges(newRow.rowNum - FormulaManager.getFormula(newCell.formulaIndex, this.sheetName).row, 0);
								else
									newCell.cellValue = c.cellValue;

								newRow.insertCell(newCell, j, true);
							} /* if */
						} /* if */
					} /* else */
			} /* if */
			else
			{
				// If the row existed before, that have to be moved.
				this.overwriteRow(row, fromRow + i);
				Row r = this.getRowByIndex(fromRow+i);

				for(Integer key : r.cells.keySet())
				{
					Cell tmp = r.cells.get(key);
					if(tmp.formulaIndex != -1)
						tmp.shiftRanges(0, tmp.column - FormulaManager.getFormula(tmp.formulaIndex, this.sheetName).column);
				} /* for */

				Row newTmpRow = this.rows.get(fromRow + i);
				newTmpRow.setRowNum(fromRow + i);
				newTmpRow.setRowStyles(range.rowStyles.get(i));
			} /* else */
		} /* for */
	} /* shiftCellsDown() */

	/**
	 * Shifts the inserted cells.
	 * 	
	 * @param range Range
	 * @param fromRow Index of the first row to be shifted
	 * @param fromColumn Index of the first column to be shifted
	 * @param columnCount Number of columns
	 * @param rowCount Number of rows
	 * @param whole Whether the whole table or just a given range is processed
	 */
	public void shiftCellsRight(NamedRange range, int fromRow, int fromColumn, int columnCount, int rowCount, boolean whole)
	{
		// If the table has to be shifted as a whole:
		if(whole == true)
		{
			// All columns of the table:
			for(int i = 0; i < columnCount; i++)
			{
				this.insertEmptyColumn(fromColumn + i, range.colStyles.get(i), true);

				// All cells of the inserted table will be placed into these
				// empty columns.
				for(int w = 0; w < range.rangeCells.size(); w++)
				{
					Vector tmpV = range.rangeCells.elementAt(w);
					if(((Integer)tmpV.elementAt(1)).intValue() == i)
					{
						Cell tmpC = (Cell)tmpV.elementAt(2);
						Cell c = Cell.getEmptyCell(tmpC);
						c.cellValue = tmpC.cellValue;

						int rowIdx = ((Integer)tmpV.elementAt(0)).intValue();

						Row row = this.rows.get(rowIdx + fromRow);
						if(row == null)
						{
							row = new Row(rowIdx + fromRow, 0);
							this.shiftRows(rowIdx + fromRow, 1);
							Workbook.shiftReferences(this.sheetName, rowIdx + fromRow, 0, -1, -1, 1, 0);
							this.overwriteRow(row, rowIdx + fromRow);
							row = this.rows.get(rowIdx + fromRow); // the stored clone takes the cell
						} /* if */

						c.column = fromColumn + i;

						if(c.formulaIndex != -1)
							c.shiftRanges(0, fromColumn + i - FormulaManager.getFormula(c.formulaIndex, this.sheetName).column);
						else
							c.cellValue = tmpC.cellValue;

						row.insertCell(c, fromColumn + i, true);
					} /* if */
				} /* for */
			} /* for */
		} /* if */
		// If the whole table is not inserted:
		else
		{
			// Go along the rows of the table.
			for(int i = fromRow; i < fromRow + rowCount; i++)
			{
				Row r = this.rows.get(i);
				if(r != null)
				{
					// A new Row will be created on the proper place, and it will be
					// filled up with the data of the original row.
					for(int j = 0; j < columnCount; j++)
					{
						Cell tmpC = range.getRangeCell(i - range.top, j);
						// Cells and styles past column 256 are not written here, and the rebuild
						// also clamps col entries to 256.
						if(tmpC != null && tmpC.column <= Cell.MAXCOLUMNNUMBER)
						{
							Cell c = Cell.getEmptyCell(tmpC);
							c.cellValue = tmpC.cellValue;
							c.row = r.rowNum;
							c.column = j + fromColumn;

							if(c.formulaIndex != -1)
								c.shiftRanges(i - FormulaManager.getFormula(c.formulaIndex, this.sheetName).row, fromColumn + j - FormulaManager.getFormula(c.formulaIndex, this.sheetName).column);
							else
								c.cellValue = tmpC.cellValue;

							r.insertCell(c, fromColumn + j, false);
						} /* if */
						else if(tmpC == null)
						{
							Cell emptyCell = Cell.getEmptyCell(fromColumn + j, this.sheetName);
							emptyCell.cellStyle = this.getStyle(fromColumn + j, i);
							r.insertCell(emptyCell, fromColumn + j, false);
						} /* else if */

						// Copy the colstyles.
						if(range.colStyles.get(j) != null && !insertedColStyles.contains(fromColumn + j) && fromColumn + j <= Cell.MAXCOLUMNNUMBER)
						{
							copyStyles(fromColumn + j, range.colStyles.get(j));
							insertedColStyles.add(fromColumn + j);
						} /* if */
					} /* for */
				} /* if */
			} /* for */
		} /* else */
	} /* shiftCellsRight() */

	/**
	 * Inserts an empty colum and modifies rows and colStyles.
	 * 
	 * @param columnIndex Index of column
	 * @param styles Style description for the column
	 * @param copyStyle Whether to copy a style
	 */
	public void insertEmptyColumn(int columnIndex, Vector<String> styles, boolean copyStyle)
	{
		// Basically this is the same fake shift process that was detailed
		// with shiftCellsDown().

		for(Integer idx : this.rows.keySet())
		{
			Row row = this.rows.get(idx);
			TreeMap<Integer, Cell> tempc = new TreeMap<Integer, Cell>();

			for(Integer idx2 : row.cells.keySet())
			{
				Cell c = row.getCellByIndex(idx2);
				if(c.column >= columnIndex)
					c.column++;
				tempc.put(c.column, c);
			} /* for */

			row.cells = tempc;
		} /* for */
		Workbook.shiftReferences(this.sheetName, 0, columnIndex, -1, -1, 0, 1); // References are also shifted.

		for(int i = 0; i < this.colBreaks.size(); i++)
		{
			int tmpi = this.colBreaks.elementAt(i);
			if(tmpi >= columnIndex)
			{
				this.colBreaks.removeElementAt(i);
				tmpi++;
				this.colBreaks.insertElementAt(tmpi, i);
			} /* if */
		} /* for */

		if(copyStyle == true && styles != null)
			this.copyStyles(columnIndex, styles); // Finally columnBased styles have to be copied too.
	} /* insertEmptyColumn() */

	/**
	 * Returns the requested row.
	 * 	
	 * @param rowIdx Index of row
	 * 
	 * @return Row object
	 */
	public Row getRowByIndex(int rowIdx)
		{ return this.rows.get(rowIdx); } /* getRowByIndex() */

	/**
	 * Returns the requested row.
	 * 	
	 * @param rowIdx Index of row
	 * 
	 * @return Row object
	 */
	public Row getRowByIndex(Integer rowIdx)
		{ return this.rows.get(rowIdx); } /* getRowByIndex() */
	
	/**
	 * Serializes the sheet, used before write-back.
	 * 	
	 * @return Serialized sheet
	 */
	public byte[] serializeSheet()
	{
		try
		{
			// This empties columnStyles and both break lists as it writes them, so a second
			// serialization finds them empty.
			this.rebuiltSheetData();

			if(ParamManager.getManager().getProperty("watermark") != null) // Perhaps inserting watermark is requested?
				insertWatermark();

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(baos);
			t.transform(new DOMSource(this.document), sr);
			return baos.toByteArray();
		} /* try */
		catch(Exception e)
			{ e.printStackTrace(); }

		// On failure the trace is printed and an empty array is returned.
		return new byte[0];
	} /* serializeSheet() */

	/**
	 * Rebuilts sheet from the already read-in information. In fact, the
	 * whole sheet is truly generated with this method! :-)
	 */
	public void rebuiltSheetData()
	{
		// debugLevel must be set and numeric; otherwise parseInt throws here and in overwriteRow.
		if(Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) >= 1) System.out.println(this.sheetName + " started");

		// First we save the element of the document where we insert the new rows.

		Node sheetData = DOMHelper.getNodeByXPath(this.document, "worksheet/sheetData");
		Node newSheetData = this.document.createElement("sheetData");

		// Next we need to store all ranges that have to be processed after
		// shifting.
		Vector<NamedRange> unionRanges = new Vector<NamedRange>();
		Vector<NamedRange> expandedRanges = new Vector<NamedRange>();
		Vector<NamedRange> fsepRanges = new Vector<NamedRange>();
		Vector<NamedRange> nidRanges = new Vector<NamedRange>();
		// NID ranges are collected from every sheet; union, FSEP and expanded ranges only from
		// this one.
		for(String idx : Workbook.getInstance().ranges.keySet())
		{
			NamedRange r = Workbook.getInstance().ranges.get(idx);
			if(r.BPLNID == true) nidRanges.addElement(r);
			else if(r.UNION == true && this.sheetName.equals(r.sheetName))
				unionRanges.addElement(r);
			else if(r.FSEP == true && this.sheetName.equals(r.sheetName))
				fsepRanges.addElement(r);
			else if(r.EXPANDED == true && this.sheetName.equals(r.sheetName))
				expandedRanges.addElement(r);
		} /* for */

		boolean tooManyRows = false;

		int deletedRows = 0;

		/*	Go backward on the rows from the bottom to the top. So we can
			eliminate unnecessary rows. Beyond removing empty rows the
			following things are also taken care of:

			(*) Range updates caused by the elimination of an empty row.
			(*) Image was inserted into the deleted row.
			(*) Diagram information must be modified or could be eliminated
			    inserted into the deleted row.
		*/

		for(int i = this.bottomRowIdx; i >= 0; i--)
		{
			// Delete all empty rows.
			if(this.rows.containsKey(i))
			{
				Row row = this.rows.get(i);

				if(row.empty == true)
				{
					deletedRows++;

					// After the row is removed, references below row i are shifted up by one
					// through Workbook.shiftReferences.
					removeRow(i);

					if(Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) == 2) System.out.println("\t" + row.rowNum + ". row deleted");

					// Also NamedRanges have to be updated. Ranges below
					// removed row have to be shifted, and ranges simply
					// above it have to be modified.

					Workbook.shiftReferences(this.sheetName, i, 0, -1, -1, -1, 0);

					for(int x = 0; x < nidRanges.size(); x++)
					{
						NamedRange r = nidRanges.elementAt(x);
						for(int y = 0; y < r.NIDranges.size(); y++)
						{
							Range nid = r.NIDranges.elementAt(y);
							// Adjusts NID ranges for deleting row i. A one-row range on i is
							// removed, a range below i moves up, and a range starting on i or
							// spanning it shrinks by one. Ranges with a $ on the top row or
							// covering whole columns keep top and height. Example: top 3, height 5
							// (rows 3..7), deleting row 5 gives height 4.
							if(nid.top.intValue() == i && nid.height == 1 && nid.wholeColumn == false)
							{
								r.NIDranges.removeElementAt(y);
								y--;
							} /* if */
							else if(nid.top.intValue() > i)
							{
								if(nid.leftUpperRowDollar == false && nid.wholeColumn == false)
									nid.top = nid.top.intValue() - 1;
							} /* else if */
							else if(nid.top.intValue() == i)
							{
								if(nid.leftUpperRowDollar == false && nid.wholeColumn == false)
									nid.height--;
							} /* else if */
							else if(nid.top.intValue() < i && nid.top.intValue() + nid.height - 1 > i &&
								nid.leftUpperRowDollar == false && nid.wholeColumn == false)
									nid.height--;
						} /* for */
					} /* for */

					// Pictures have to be re-arranged also. That is, they
					// have to be moved up, furthermore their anchor cell
					// should be updated. If the row, where the image was
					// can't be moved up, that picture must be deleted...

					for(Integer idx : this.pictures.keySet())
					{
						Vector<Range> positions = this.pictures.get(idx);
						if(positions == null) continue;
						for(int j = 0; j < positions.size(); j++)
						{
							Range tmpR = positions.elementAt(j);
							if(tmpR == null) continue;
							tmpR = moveUpIfDeleteRow(tmpR, i);
							if(tmpR == null)
							{
								positions.removeElementAt(j);
								j--;
							} /* if */
						} /* for */
					} /* for */

					// As we did for the pictures, the diagram information
					// must be updated also. This means that the graph data
					// ranges (txRange, categoryRange, ...) and the diagram
					// placement ranges too. We only have to check if they
					// are inside the range of rows that will be deleted.

					for(Integer idx : this.diagramPosRanges.keySet())
					{
						Hashtable<String, NamedRange> h = this.diagramDataRanges.get(idx);
						for(String tmp : h.keySet())
						{
							if(h.get(tmp) != null)
							{
								NamedRange tmpR = h.get(tmp);

								for(int j = 0; j < tmpR.BPLRXYSERranges.size(); j++)
								{
									if(tmpR.BPLRXYSERranges.elementAt(j) != null)
									{
										Vector<Range> seriesRanges = tmpR.BPLRXYSERranges.elementAt(j);
										for(int k = 0; k < seriesRanges.size(); k++)
										{
											Range seriesRange = seriesRanges.elementAt(k);
											if(seriesRange == null) continue;
											seriesRange = moveUpIfDeleteRow(seriesRange, i);
											if(seriesRange == null)
											{
												seriesRanges.removeElementAt(k);
												k--;
											} /* if */
										} /* for */
									} /* if */
								} /* for */
							} /* if */
						} /* for */

						Vector<Range> positions = this.diagramPosRanges.get(idx);
						for(int j = 0; j < positions.size(); j++)
						{
							Range tmpR = positions.elementAt(j);
							if(tmpR == null) continue;
							tmpR = moveUpIfDeleteRow(tmpR, i);
							if(tmpR == null)
							{
								positions.removeElementAt(j);
								j--;
							} /* if */
						} /* for */
					} /* for */
				} /* if */
			} /* if */
		} /* for */

		// Now I export all pictures and diagrams. In the case of the latters
		// the underlying ranges must be updated, which means to clone their
		// original chart-o-range-o-matic XML file, and store the new ones. As
		// a last step we also have to add them to the document's relations.
		Vector<Anchor> newAnchors = new Vector<Anchor>(); // These anchors belong to
								// pictures and diagrams.
		for(Integer idx : this.pictures.keySet())
		{
			Vector<Range> positions = this.pictures.get(idx);
			if(positions == null) // An absolutely anchored picture keeps its place.
				{ newAnchors.addElement(dc.anchors.get(idx).clone()); continue; }
			for(int j = 0; j < positions.size(); j++)
			{
				Range range = positions.elementAt(j);

				// As mentioned we must update the underlying anchor cell.

				if(range != null)
				{
					// Each position range exports its own clone of the anchor at idx, so one
					// loaded picture can yield several anchors.
					Anchor a = dc.anchors.get(idx).clone();
					if(a instanceof OneCellAnchor)
					{
						Cell anchorF = new Cell();
						// Ranges are 1-based and anchor markers 0-based. Example: top 5, left 1
						// becomes row 4, column 0.
						anchorF.row = range.top.intValue() - 1;
						anchorF.column = range.left.intValue() - 1;

						((OneCellAnchor)a).setFrom(anchorF);
					} /* if */
					else if(a instanceof TwoCellAnchor)
					{
						Cell anchorF = new Cell();
						anchorF.row = range.top.intValue() - 1;
						anchorF.column = range.left.intValue() - 1;

						((TwoCellAnchor)a).setFrom(anchorF);

						Cell anchorT = new Cell();
						// The "to" marker names the last covered cell. Top 5 with height 3 covers
						// rows 5..7, so the 0-based row is 5 + 3 - 2 = 6.
						anchorT.row = range.top.intValue() + range.height - 1 - 1;
						anchorT.column = range.left.intValue() + range.width - 1 - 1;

						((TwoCellAnchor)a).setTo(anchorT);
					} /* if */
					newAnchors.addElement(a);
				} /* if */
				else
					newAnchors.addElement(dc.anchors.get(idx).clone());
			} /* for */
		} /* for */
		// newAnchors replaces dc.anchors below, so anchors are written back in this order:
		// pictures first, then diagrams.
		for(Integer idx : this.diagramPosRanges.keySet())
		{
			Vector<Range> positions = this.diagramPosRanges.get(idx);
			for(int j = 0; j < positions.size(); j++)
			{
				Range range = positions.elementAt(j);

				// As mentioned we must update the underlying anchor cell.

				if(range != null)
				{
					Anchor a = dc.anchors.get(idx).clone();
					if(a instanceof OneCellAnchor)
					{
						Cell anchorF = new Cell();
						anchorF.row = range.top.intValue() - 1;
						anchorF.column = range.left.intValue() - 1;

						((OneCellAnchor)a).setFrom(anchorF);
					} /* if */
					else if(a instanceof TwoCellAnchor)
					{
						Cell anchorF = new Cell();
						anchorF.row = range.top.intValue() - 1;
						anchorF.column = range.left.intValue() - 1;

						((TwoCellAnchor)a).setFrom(anchorF);

						Cell anchorT = new Cell();
						anchorT.row = range.top.intValue() + range.height - 1 - 1;
						anchorT.column = range.left.intValue() + range.width - 1 - 1;

						((TwoCellAnchor)a).setTo(anchorT);
					} /* if */

					// Each data NamedRange contributes its j-th series range vector, paired with
					// the j-th position range of this diagram.
					Hashtable<String, NamedRange> h = this.diagramDataRanges.get(idx);
					for(String tmp : h.keySet())
					{
						NamedRange nr = h.get(tmp);
						System.out.println("\t" + tmp + " " + nr);
						if(nr != null)
							a.ranges.put(tmp, nr.BPLRXYSERranges.elementAt(j));
					} /* for */
					// The first position range of a diagram reuses the chart file it was loaded
					// with; every further copy gets its own chart file, relation and content-type
					// entry. The number is 660 + j, plus 1000 times the chart's file name counter
					// when that is positive: j = 2 with counter 3 gives chart3662.xml.
					if(j > 0)
					{
						int fileNamePrefix = a.chart.getFileNameCounter();
						int fileNameNumber = 660 + j;
						if(fileNamePrefix > 0) fileNameNumber += 1000 * fileNamePrefix;

						this.drawingRel.addDiagram("chart" + fileNameNumber + ".xml");
						a.setDiagramRefId(fileNameNumber, this.drawingRel);

						// The content type is only registered if [Content_Types].xml exists.
						if(ZipUtil.getZipUtility().getEntry("[Content_Types].xml") != null)
						{
							Document tmp = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("[Content_Types].xml")));
							Node n = tmp.getFirstChild();

							Element el = tmp.createElement("Override");
							el.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
							el.setAttribute("PartName", "/xl/charts/chart" + fileNameNumber + ".xml");
							n.appendChild(el);

							ZipUtil.getZipUtility().putEntry("[Content_Types].xml", Workbook.getInstance().serializeTempDoc(tmp));
						} /* if */
					} /* if */

					a.chart.createXml(a.ranges, range);

					newAnchors.addElement(a);
				} /* if */
			} /* for */
		} /* for */

		// Runs only when the sheet has a drawing. sheetRel and drawingRel are set together with dc
		// both when loading and in insertPicture, and the drawing's file name is taken from the
		// sheet relation.
		if(this.dc != null)
		{
			// The Anchor vector must be updated with the newAnchors vector.
			this.dc.anchors = newAnchors;

			// The document .rels must be updated with the relations's content.
			Node sheetRelNode = this.sheetRel.createXMLNode();
			ZipUtil.getZipUtility().putEntry("xl/worksheets/_rels/" + "sheet" + this.sheetID + ".xml.rels", DOMHelper.serializeNode(sheetRelNode));

			// Also the drawing file must be updated.
			Node drawing = this.dc.createXMLNode();
			String fileName = this.sheetRel.getFirstRelationByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing").fileName;
			ZipUtil.getZipUtility().putEntry("xl/drawings/" + fileName, DOMHelper.serializeNode(drawing));

			// And drawing's .rels...
			Node drawingRelNode = drawingRel.createXMLNode();
			ZipUtil.getZipUtility().putEntry("xl/drawings/_rels/" + fileName + ".rels", DOMHelper.serializeNode(drawingRelNode));
		} /* if */

		// Rows get inserted into the new sheetData element.
		for(Integer idx : this.rows.keySet())
		{
			Row row = this.rows.get(idx);

			// Only the first row past 65536 triggers the warning; all rows are still written.
			if(idx > 65536 && tooManyRows == false)
			{
				tooManyRows = true;
				System.err.println(this.sheetName + " has more than 65536 rows!");
			} /* if */

			newSheetData.appendChild(row.createXMLNode(this.document));
		} /* for */

		if(Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) >= 1)
			System.out.println("Number of deleted rows: " + deletedRows);

		// Column styles, merged cells, header/footer and page breaks of the
		// sheet document are rebuilt from the stored data.

		// colStyles
		NodeList elements = DOMHelper.getNodeByXPath(this.document, "worksheet").getChildNodes();
		for(int i = 0; i < elements.getLength(); i++)
		{
			if(elements.item(i).getLocalName() != null)
			{
				if(elements.item(i).getLocalName().equals("cols"))
				{
					Node element = elements.item(i);
					Node newTmpElement = this.document.createElement(element.getLocalName());

					try
					{
						element.getParentNode().replaceChild(newTmpElement, element);

						while(true)
						{
							if(this.columnStyles.size() <= 0)
								break;

							int lowestMin = Integer.MAX_VALUE;
							Vector<String> params = null;
							for(int j = 0; j < this.columnStyles.size(); j++)
							{
								Vector<String> v = this.columnStyles.elementAt(j);
								if(lowestMin > Integer.parseInt(v.elementAt(0)))
								{
									lowestMin = Integer.parseInt(v.elementAt(0));
									params = v;
								} /* if */
							} /* for */

							// Only entries starting at or below column 256 are written, and max is
							// clamped: min 250, max 300 is written as 250..256.
							if(params != null && Integer.parseInt(params.elementAt(0)) <= Cell.MAXCOLUMNNUMBER)
							{
								Element e = this.document.createElement("col");
								e.setAttribute("min", params.elementAt(0));
								int tmp = Integer.parseInt(params.elementAt(1));
								if(tmp > Cell.MAXCOLUMNNUMBER) tmp = Cell.MAXCOLUMNNUMBER;
								e.setAttribute("max", tmp + "");
								if(params.elementAt(2) != null) e.setAttribute("style", params.elementAt(2));
								if(params.elementAt(3) != null) e.setAttribute("width", params.elementAt(3));
								if(params.elementAt(4) != null) e.setAttribute("customWidth", params.elementAt(4));
								if(params.elementAt(5) != null) e.setAttribute("bestFit", params.elementAt(5));
								if(params.elementAt(6) != null) e.setAttribute("outlineLevel", params.elementAt(6));
								if(params.elementAt(7) != null) e.setAttribute("hidden", params.elementAt(7));
								newTmpElement.appendChild(e);
							} /* if */

							// The entry just taken goes, so each is written once, in min order.
							this.columnStyles.removeElement(params);
						} /* while */
					} /* try */
					catch(Exception e)
						{ e.printStackTrace(); }
				} /* if */
				else if(elements.item(i).getLocalName().equals("mergeCells") == true)
				{
					Node element = elements.item(i);

					// Only the mergeCells strings are written here. With none added, the element
					// is removed from the sheet.
					if(this.mergeCells.size() == 0)
						element.getParentNode().removeChild(element);
					else
					{
						Node newTmpElement = this.document.createElement(element.getLocalName());

						try
						{
							element.getParentNode().replaceChild(newTmpElement, element);

							for(int j = 0; j < this.mergeCells.size(); j++)
							{
								Element e = this.document.createElement("mergeCell");
								e.setAttribute("ref", this.mergeCells.elementAt(j));
								newTmpElement.appendChild(e);
							} /* for */
						} /* try */
						catch(Exception e)
							{ e.printStackTrace(); }
					} /* else */
				} /* else if */
				else if(elements.item(i).getLocalName().equals("headerFooter"))
				{
					// Placeholders in oddHeader and oddFooter are refilled from the stored names;
					// custom sheet views below get the same text.
					NodeList parts = DOMHelper.getNodeByXPath(this.document, "worksheet/headerFooter").getChildNodes();
					for(int j = 0; j < parts.getLength(); j++)
						if("oddHeader".equals(parts.item(j).getNodeName()))
							parts.item(j).setTextContent(getHeaderFooter(true));
						else if("oddFooter".equals(parts.item(j).getNodeName()))
							parts.item(j).setTextContent(getHeaderFooter(false));
				} /* else if */
				else if(elements.item(i).getLocalName().equals("customSheetViews"))
				{
					NodeList views = elements.item(i).getChildNodes();
					for(int j = 0; j < views.getLength(); j++)
						if("customSheetView".equals(views.item(j).getNodeName()))
						{
							NodeList viewParts = views.item(j).getChildNodes();
							for(int k = 0; k < viewParts.getLength(); k++)
								if(viewParts.item(k).getLocalName().equals("headerFooter"))
								{
									NodeList hfParts = viewParts.item(k).getChildNodes();
									for(int l = 0; l < hfParts.getLength(); l++)
										if("oddHeader".equals(hfParts.item(l).getNodeName()))
											hfParts.item(l).setTextContent(getHeaderFooter(true));
										else if("oddFooter".equals(hfParts.item(l).getNodeName()))
											hfParts.item(l).setTextContent(getHeaderFooter(false));
								} /* if */
						} /* if */
				} /* else if */
				else if(elements.item(i).getLocalName().equals("rowBreaks"))
				{
					Node element = elements.item(i);
					Node newTmpElement = this.document.createElement(element.getLocalName());

					try
					{
						element.getParentNode().replaceChild(newTmpElement, element);

						// watch if some rowBreaks were added!!
						for (int j = 0; j < this.rowBreaks.size() - 1; j++)
							for (int k = j + 1; k < this.rowBreaks.size(); k++)
								if (this.rowBreaks.elementAt(j) > this.rowBreaks.elementAt(k))
								{
									int tmpi = this.rowBreaks.elementAt(k);
									this.rowBreaks.removeElementAt(k);
									this.rowBreaks.insertElementAt(tmpi, j);
								} /* if */

						for (int j = 0; j < this.rowBreaks.size(); j++)
						{
							Element e = this.document.createElement("brk");
							e.setAttribute("id", this.rowBreaks.elementAt(j).toString());
							e.setAttribute("man", "1");
							// A row break spans every column, so max is the last 0-based column
							// index of the grid.
							e.setAttribute("max", "16383");
							newTmpElement.appendChild(e);
						} /* for */

						((org.w3c.dom.Element)newTmpElement).setAttribute("manualBreakCount", this.rowBreaks.size() + "");
						((org.w3c.dom.Element)newTmpElement).setAttribute("count", this.rowBreaks.size() + "");
					} /* try */
					catch(Exception e)
						{ e.printStackTrace(); }

					// The list is emptied once written. The fallback below creates a rowBreaks
					// element only for breaks left over, so they are not written twice.
					this.rowBreaks = new Vector<Integer>();
				} /* else if */
				else if(elements.item(i).getLocalName().equals("colBreaks"))
				{
					Node element = elements.item(i);
					Node newTmpElement = this.document.createElement(element.getLocalName());

					try
					{
						element.getParentNode().replaceChild(newTmpElement, element);

						// watch if some colBreaks were added!!
						for (int j = 0; j < this.colBreaks.size() - 1; j++)
							for (int k = j + 1; k < this.colBreaks.size(); k++)
								if (this.colBreaks.elementAt(j) > this.colBreaks.elementAt(k))
								{
									int tmpi = this.colBreaks.elementAt(k);
									this.colBreaks.removeElementAt(k);
									this.colBreaks.insertElementAt(tmpi, j);
								} /* if */
								else if (j != k && this.colBreaks.elementAt(j).intValue() == this.colBreaks.elementAt(k).intValue())
								{
									// Two column breaks on the same column stop the whole process.
									System.err.println("Multiplied colBreaks!!! (" + this.colBreaks.elementAt(j) + ")");
									System.exit(-1);
								} /* if */

						for (int j = 0; j < this.colBreaks.size(); j++)
						{
							Element e = this.document.createElement("brk");
							e.setAttribute("id", this.colBreaks.elementAt(j).toString());
							e.setAttribute("man", "1");
							// A column break spans every row, so max is the last 0-based row index
							// of the grid.
							e.setAttribute("max", "1048575");
							newTmpElement.appendChild(e);
						} /* for */

						((org.w3c.dom.Element)newTmpElement).setAttribute("manualBreakCount", this.colBreaks.size() + "");
						((org.w3c.dom.Element)newTmpElement).setAttribute("count", this.colBreaks.size() + "");
					} /* try */
					catch (Exception e)
						{ e.printStackTrace(); }

					// Emptied for the same reason as rowBreaks above.
					this.colBreaks = new Vector<Integer>();
				} /* else if */
			} /* if */
		} /* for */

		// Page breaks that have no element in the sheet yet.
		if (this.rowBreaks.size() > 0)
		{
			// watch if some rowBreaks were added!!
			Node element = this.document.createElement("rowBreaks");

			try
			{
				// This node should stay together with headerFooter tags.. if possible.
				Node precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/headerFooter");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/pageSetup");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/pageMargins");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/conditionalFormatting");

				if (precedingNode != null)
				{
					if (precedingNode.getNextSibling() == null) precedingNode.getParentNode().appendChild(element);
					else precedingNode.getParentNode().insertBefore(element, precedingNode.getNextSibling());

					for (int j = 0; j < this.rowBreaks.size() - 1; j++)
						for (int k = j + 1; k < this.rowBreaks.size(); k++)
							if (this.rowBreaks.elementAt(j) > this.rowBreaks.elementAt(k))
							{
								int tmpi = this.rowBreaks.elementAt(k);
								this.rowBreaks.removeElementAt(k);
								this.rowBreaks.insertElementAt(tmpi, j);
							} /* if */

					for (int j = 0; j < this.rowBreaks.size(); j++)
					{
						Element e = this.document.createElement("brk");
						e.setAttribute("id", this.rowBreaks.elementAt(j).toString());
						e.setAttribute("man", "1");
						e.setAttribute("max", "16383");
						element.appendChild(e);
					} /* for */

					((org.w3c.dom.Element)element).setAttribute("manualBreakCount", this.rowBreaks.size() + "");
					((org.w3c.dom.Element)element).setAttribute("count", this.rowBreaks.size() + "");
				} /* if */
			} /* try */
			catch (Exception e)
				{ e.printStackTrace(); }

			this.rowBreaks = new Vector<Integer>();
		} /* if */

		if (this.colBreaks.size() > 0)
		{
			// watch if some colBreaks were added!!
			Node element = this.document.createElement("colBreaks");

			try
			{
				// This node should stay together with headerFooter tags.. if possible.
				Node precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/rowBreaks");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/headerFooter");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/pageSetup");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/pageMargins");
				if (precedingNode == null) precedingNode = DOMHelper.getNodeByXPath(this.document, "worksheet/conditionalFormatting");

				if (precedingNode != null)
				{
					if(precedingNode.getNextSibling() == null) precedingNode.getParentNode().appendChild(element);
					else precedingNode.getParentNode().insertBefore(element, precedingNode.getNextSibling());

					for (int j = 0; j < this.colBreaks.size() - 1; j++)
						for (int k = j + 1; k < this.colBreaks.size(); k++)
							if (this.colBreaks.elementAt(j) > this.colBreaks.elementAt(k))
							{
								int tmpi = this.colBreaks.elementAt(k);
								this.colBreaks.removeElementAt(k);
								this.colBreaks.insertElementAt(tmpi, j);
							} /* if */

					for (int j = 0; j < this.colBreaks.size(); j++)
					{
						Element e = this.document.createElement("brk");
						e.setAttribute("id", this.colBreaks.elementAt(j).toString());
						e.setAttribute("man", "1");
						e.setAttribute("max", "1048575");
						element.appendChild(e);
					} /* for */

					((org.w3c.dom.Element)element).setAttribute("manualBreakCount", this.colBreaks.size() + "");
					((org.w3c.dom.Element)element).setAttribute("count", this.colBreaks.size() + "");
				} /* if */
			} /* try */
			catch (Exception e)
				{ e.printStackTrace(); }

			this.colBreaks = new Vector<Integer>();
		} /* if */

		// Condformats. Delete old ones.
		Node condForm, nextSiblingCF = null;

		// Removes all conditionalFormatting elements. nextSiblingCF ends as the node after the last
		// one removed, so the new elements take the old position. With none present it stays null,
		// and insertBefore with a null reference appends at the end of worksheet.
		while((condForm = DOMHelper.getNodeByXPath(this.document, "worksheet/conditionalFormatting")) != null)
		{
			nextSiblingCF = condForm.getNextSibling();
			condForm.getParentNode().removeChild(condForm);
		} /* while */

		// Add new ones. Brute force... ;)

		for(int i = 0; i < this.condForms.size(); i++)
		{
			ConditionalFormat cf = this.condForms.elementAt(i);

			// Put new ranges into sqref.
			Element e = this.document.createElement("conditionalFormatting");
			e.setAttribute("sqref", FormulaManager.getReference(cf.range, this.sheetName, false));

			for(int j = 0; j < cf.conditions.size(); j++)
			{
				Condition c = cf.conditions.elementAt(j);

				for(Integer idx : c.formulas.keySet())
				{
					Element el = this.document.createElement("formula");
					// Conversions run innermost first: the writable formula for the rule's ranges,
					// then the NID, union and FSEP forms.
					el.setTextContent(FormulaManager.getFsepFormula(FormulaManager.getUnionFormula(FormulaManager.getNIDFormula(FormulaManager.getWritableFormula(FormulaManager.getFormula(idx.intValue(), this.sheetName), c.formulas.get(idx), c.sheetName)))));
					c.cfRule.appendChild(el);
				} /* for */

				e.appendChild(c.cfRule); // This appends new condition into conditionalFormatting.
			} /* for */

			Node n = DOMHelper.getNodeByXPath(this.document, "worksheet");
			n.insertBefore(e, nextSiblingCF);
		} /* for */

		// And last but not least we replace the old <sheetData> element.

		try
			{ sheetData.getParentNode().replaceChild(newSheetData, sheetData); }
		catch(Exception e)
			{ e.printStackTrace(); }

		if(Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) >= 1)
			System.out.println(this.sheetName + " finished");
	} /* rebuiltSheetData() */

	/**
	 * Processes all items in the row.
	 * 
	 * @return a String representation of all items in the row
	 */
	@Override
	public String toString()
	{
		String ret = sheetName + ": [";
		for(Integer idx : this.rows.keySet())
			ret += (this.rows.get(idx) + "\n");
		return ret + "]";
	} /* toString() */

	/**
	 * Returns the style description of the row.
	 * 
	 * @param col Index of the column
	 * @param row Index of the row
	 * 
	 * @return Style description
	 */
	public String getStyle(int col, int row)
	{
		// A row-level style takes precedence over the column style. With neither, the result is
		// "0".
		Row styledRow = this.rows.get(row);
		if(styledRow != null && styledRow.rowStyle != null)
			return styledRow.rowStyle;
		return this.getColumnStyle(col).toString();
	} /* getStyle() */

	/**
	 * Sets the given column style for a single column, splitting or
	 * shifting the existing column style ranges.
	 */
	public void copyStyles(int column, Vector<String> params)
	{
		String style = params.elementAt(2);
		String width = params.elementAt(3);
		String customWidth = params.elementAt(4);
		String bestFit = params.elementAt(5);
		String outlineLevel = params.elementAt(6);
		String hidden = params.elementAt(7);

		// If there aren't any styles for the new column, no copyStyles is necessary
		// because it is useless.
		if("0".equals(style) && (width == null || "".equals(width)) && (customWidth == null || "".equals(customWidth)) &&
			(bestFit == null || "".equals(bestFit)) && (outlineLevel == null || "".equals(outlineLevel)) && (hidden == null || "".equals(hidden))) return;

		// We need a new Vector where all column based styles will be copied...
		Vector<Vector<String>> newColStyle = new Vector<Vector<String>>();

		boolean foundNew = false;

		// Iterate on all columnStyles rows. Where is the given column?
		for(int j = 0; j < this.columnStyles.size(); j++)
		{
			Vector<String> tmpV = this.columnStyles.elementAt(j);

			int tmpMin = Integer.parseInt(tmpV.elementAt(0));
			int tmpMax = Integer.parseInt(tmpV.elementAt(1));

			// A covering range is split around the column: 2..5 at column 4 becomes 2..3, the new
			// 4..4, and 5..5. When column equals min, the new column takes it and the old range
			// moves one right: 3..5 at 3 becomes 3..3 and 4..6.
			if(tmpMin <= column && tmpMax >= column)
				// The old style shall only be overwritten in the inserted
				// column.
			{
				foundNew = true;

				// If the new column style is at the beginning of the range of the
				// old style, the old range is moved one column to the right.
				if(tmpMin == column)
				{
					Vector<String> newV = new Vector<String>();
					newV.addElement(column + "");
					newV.addElement(column + "");
					newV.addElement(style);
					newV.addElement(width);
					newV.addElement(customWidth);
					newV.addElement(bestFit);
					newV.addElement(outlineLevel);
					newV.addElement(hidden);
					newColStyle.addElement(newV);

					Vector<String> oldV = new Vector<String>();
					oldV.addElement((tmpMin + 1) + "");
					oldV.addElement((tmpMax + 1) + "");
					oldV.addElement(tmpV.elementAt(2));
					oldV.addElement(tmpV.elementAt(3));
					oldV.addElement(tmpV.elementAt(4));
					oldV.addElement(tmpV.elementAt(5));
					oldV.addElement(tmpV.elementAt(6));
					oldV.addElement(tmpV.elementAt(7));
					newColStyle.addElement(oldV);
				} /* if */
				else
				{
					Vector<String> leftV = new Vector<String>();
					leftV.addElement(tmpV.elementAt(0));
					leftV.addElement((column - 1) + "");
					leftV.addElement(tmpV.elementAt(2));
					leftV.addElement(tmpV.elementAt(3));
					leftV.addElement(tmpV.elementAt(4));
					leftV.addElement(tmpV.elementAt(5));
					leftV.addElement(tmpV.elementAt(6));
					leftV.addElement(tmpV.elementAt(7));
					newColStyle.addElement(leftV);

					Vector<String> newV = new Vector<String>();
					newV.addElement(column + "");
					newV.addElement(column + "");
					newV.addElement(style);
					newV.addElement(width);
					newV.addElement(customWidth);
					newV.addElement(bestFit);
					newV.addElement(outlineLevel);
					newV.addElement(hidden);
					newColStyle.addElement(newV);

					Vector<String> rightV = new Vector<String>();
					rightV.addElement((column + 1) + "");
					int tmp = tmpMax;
					if(tmp < column + 1) tmp = column + 1;
					rightV.addElement(tmp + "");
					rightV.addElement(tmpV.elementAt(2));
					rightV.addElement(tmpV.elementAt(3));
					rightV.addElement(tmpV.elementAt(4));
					rightV.addElement(tmpV.elementAt(5));
					rightV.addElement(tmpV.elementAt(6));
					rightV.addElement(tmpV.elementAt(7));
					newColStyle.addElement(rightV);
				} /* else */
			} /* if */
			else
			{
				// Ranges wholly right of the column move one to the right; those to the left are
				// kept unchanged.
				if(tmpMin > column)
				{
					Vector<String> oldV = new Vector<String>();
					oldV.addElement((tmpMin + 1) + "");
					oldV.addElement((tmpMax + 1) + "");
					oldV.addElement(tmpV.elementAt(2));
					oldV.addElement(tmpV.elementAt(3));
					oldV.addElement(tmpV.elementAt(4));
					oldV.addElement(tmpV.elementAt(5));
					oldV.addElement(tmpV.elementAt(6));
					oldV.addElement(tmpV.elementAt(7));
					newColStyle.addElement(oldV);
				} /* if */
				else
					newColStyle.addElement(tmpV);
			} /* else */
		} /* for */

		// With no covering entry, the new single-column entry is appended at the end, so
		// columnStyles is not kept in min order.
		if(foundNew == false)
		{
			Vector<String> newV = new Vector<String>();
			newV.addElement(column + "");
			newV.addElement(column + "");
			newV.addElement(style);
			newV.addElement(width);
			newV.addElement(customWidth);
			newV.addElement(bestFit);
			newV.addElement(outlineLevel);
			newV.addElement(hidden);
			newColStyle.addElement(newV);
		} /* if */

		this.columnStyles = newColStyle;
	} /* copyStyles() */

	private void getEmptyHeaderFooter(String text, boolean header)
	{
		String origText = text;
		nameMatcher.reset(origText);
		
		int from = 0;
		while(nameMatcher.find(from))
		{
			String gr = nameMatcher.group();
			if(header == true)
				this.headerNames.addElement(gr.substring(10, gr.length() - 2).toLowerCase());
			else
				this.footerNames.addElement(gr.substring(10, gr.length() - 2).toLowerCase());
			// Each placeholder is collapsed to a single "|" slot. getHeaderFooter later fills the
			// slots in order from headerNames or footerNames, so the Nth "|" belongs to the Nth
			// stored name. A "|" already present in the text is also treated as a slot.
			origText = origText.substring(0, nameMatcher.start()) + "|" + origText.substring(nameMatcher.end());
			// The next search starts one character past where the placeholder began, which after
			// the splice is just past the inserted "|". Example: a 15-character placeholder at
			// 5..20 gives from = 20 - 15 + 1 = 6.
			from = nameMatcher.end() - gr.length() + 1;
			nameMatcher.reset(origText);
		} /* while */

		if(header == true)
			this.header = origText;
		else
			this.footer = origText;
	} /* getEmptyHeaderFooter() */

	public void writeHeaderFooter(String name, String content)
	{
		// In header and footer text "&" starts a formatting code, so a literal ampersand is
		// written as "&&".
		content = content.replaceAll("[&]", "&&");

		// Only the first entry equal to name is replaced in each list. A placeholder used twice
		// needs a second call, which then matches the next occurrence because the first now holds
		// the content. Names were stored lowercased, so name must be lowercase to match.
		for(int i = 0; i < this.headerNames.size(); i++)
			if(name.equals(this.headerNames.elementAt(i)))
			{
				this.headerNames.removeElementAt(i);
				this.headerNames.insertElementAt(content, i);
				break;
			} /* if */

		for(int i = 0; i < this.footerNames.size(); i++)
			if(name.equals(this.footerNames.elementAt(i)))
			{
				this.footerNames.removeElementAt(i);
				this.footerNames.insertElementAt(content, i);
				break;
			} /* if */
	} /* writeHeaderFooter() */

	public String getHeaderFooter(boolean isHeader)
	{
		String hf;

		if(isHeader) hf = this.header;
		else hf = this.footer;

		if(hf != null)
		{
			int descr = 0;
			pipeMatcher.reset(hf);
			while(pipeMatcher.find())
			{
				String tmp = null;
				if(isHeader) tmp = this.headerNames.elementAt(descr);
				else tmp = this.footerNames.elementAt(descr);

				// After each splice the matcher is reset and searches from the start again, so a
				// "|" inside an inserted name would itself be taken as the next slot. More slots
				// than stored names makes elementAt throw.
				hf = hf.substring(0, pipeMatcher.start()) + tmp + hf.substring(pipeMatcher.end());
				descr++;
				pipeMatcher.reset(hf);
			} /* while */

			return hf;
		} /* if */

		return null;
	} /* getHeaderFooter() */

	public void insertPicture(String pictureFile, String params, Cell fromCell, int col, int row)
	{
		if(pictureFile == null || "".equals(pictureFile))
		{
			System.err.println("Picture path is empty!");
			return;
		} /* if */

		try
		{
			BufferedReader br = null;
			// The file is opened only to check that it exists and is readable, and is closed right
			// away.
			try { br = new BufferedReader(new FileReader(pictureFile)); }
			catch(FileNotFoundException nfe)
			{
				System.err.println("File not found: " + pictureFile + "! Picture was not inserted!");
				return;
			} /* catch */

			br.close();
		} /* try */
		catch(IOException ioe)
		{
			System.err.println("File not readable: " + pictureFile + "! Picture was not inserted!");
			return;
		} /* catch */

		// The path is split on "/" only; picDir is everything before the last part.
		String[] pic = pictureFile.split("/");
		String picDir = "";
		for(int i = 0; i < pic.length - 1; i++)
			if(i == 0) picDir = pic[i];
			else picDir += "/" + pic[i];

		String fileName = pic[pic.length-1];
		// Only names ending in jpg or jpeg are accepted, compared without regard to case; the file
		// is read under its own name.
		if(!fileName.toLowerCase().endsWith("jpg") && !fileName.toLowerCase().endsWith("jpeg"))
		{
			System.err.println(pictureFile + " is not a jpeg file! Picture was not inserted!");
			return;
		} /* if */	

		try
		{
			// Handles the first picture for a sheet with no drawing. It registers the jpeg type
			// once, an override for the new drawing part, a drawing element, and a relation. With
			// drawingPrefix "66" and sheetID 2, the part is drawing662.xml and the relation id is
			// rId662.
			if(this.dc == null && ZipUtil.getZipUtility().getEntry("[Content_Types].xml") != null)
			{
				// A picture has to be inserted, but there are no pictures in
				// the sheet, and there is also no drawing at all!

				// Step 1.
				// [Content_Types].xml must be updated.

				Document tmp = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("[Content_Types].xml")));
				Node n = tmp.getFirstChild();

				boolean hasJPEG = false;

				for(int i = 0; i < n.getChildNodes().getLength(); i++)
				{
					Node child = n.getChildNodes().item(i);
					Node ext = child.getAttributes().getNamedItem("Extension");

					if(ext != null && "jpeg".equals(ext.getNodeValue()))
					{
						hasJPEG = true;
						break;
					}
				} /* for */

				if(hasJPEG == false)
				{
					Element el = tmp.createElement("Default");
					el.setAttribute("Extension", "jpeg");
					el.setAttribute("ContentType", "image/jpeg");
					n.appendChild(el);
				} /* if */

				Element el = tmp.createElement("Override");
				el.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml");
				el.setAttribute("PartName", "/xl/drawings/drawing" + this.drawingPrefix + this.sheetID + ".xml");
				n.appendChild(el);

				ZipUtil.getZipUtility().putEntry("[Content_Types].xml", Workbook.getInstance().serializeTempDoc(tmp));

				// Step 2.
				// Worksheet must be updated.

				Node worksheet = DOMHelper.getNodeByXPath(this.document, "worksheet");
				Element drawingEl = this.document.createElement("drawing");
				drawingEl.setAttributeNS(DrawingContainer.R_NS, "r:id", "rId" + this.drawingPrefix + this.sheetID);
				worksheet.appendChild(drawingEl);

				// Step 3.
				// Relations must be updated.

				this.sheetRel = Relations.getEmptyRelations();
				this.sheetRel.putRelation("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", "../drawings/drawing" +
					this.drawingPrefix + this.sheetID + ".xml", Integer.parseInt(this.drawingPrefix + this.sheetID));

				// Step 4.
				// Drawing file must be created and updated...

				this.dc = DrawingContainer.getEmptyContainer();

				// All changes are in the string part of the relations...

				this.drawingRel = Relations.getEmptyRelations();
			} /* if */

			int ver = 0;
			int hor = 0;
			int height = 0;
			int width = 0;

			if(params != null && !"".equals(params))
			{
				paramMatcher.reset(params);

				int from = 0;
				
				while(paramMatcher.find(from))
				{
					String gr = paramMatcher.group();
					from = paramMatcher.end();
					gr = gr.substring(2, gr.length() - 2).toLowerCase();

					// Keys are matched without regard to case, as in "%%width=120%%". A
					// non-numeric value makes parseInt throw, which ends the process through the
					// catch below.
					if(gr.startsWith("ver="))
						ver = Integer.parseInt(gr.substring(4));
					else if(gr.startsWith("hor="))
						hor = Integer.parseInt(gr.substring(4));
					else if(gr.startsWith("width="))
						width = Integer.parseInt(gr.substring(6));
					else if(gr.startsWith("height="))
						height = Integer.parseInt(gr.substring(7));
				} /* while */
			} /* if */

			if(height == 0 || width == 0)
			{
				// Toolkit loads images asynchronously and reports -1 until the size is known. The
				// empty loop below spins until both dimensions are positive.
				Image im = Toolkit.getDefaultToolkit().getImage(pictureFile);
				while(im.getHeight(null) <= 0 || im.getWidth(null) <= 0);
				// When only one size is given, the other keeps the image's aspect ratio using
				// integer division: width 200 for a 400 x 300 image gives height 150. With neither
				// given, the image's own size is used.
				if(height == 0 && width != 0)
					height = (im.getHeight(null) * width)/im.getWidth(null);
				else if(height != 0 && width == 0)
					width = (im.getWidth(null) * height)/im.getHeight(null);
				else
				{
					height = im.getHeight(null);
					width = im.getWidth(null);
				} /* else */
			} /* if */

			// Step 5.
			// Filename must be updated and the picture must be copied to the
			// specified place.

			int picRefId = this.drawingRel.addJpegImage(fileName, picDir);
			if(picRefId == -1) return; // not embedded, and reported

			// Step 6.
			// XML tree for this picture must be created in the drawing.

			// Anchors... where? ;)

			OneCellAnchor a = OneCellAnchor.createFromDefault(this.dc);
			a.type = Anchor.ContentType.PICTURE;
			a.setFrom(fromCell);
			a.setFromOffs(ver * 9525, hor * 9525);
			// Sizes and offsets are pixels converted at 9525 EMU each (914400 EMU per inch at 96
			// pixels per inch), so width 100 becomes 952500.
			a.setSize(width * 9525, height * 9525);

			a.setPicRefId(picRefId, this.drawingRel);
			this.dc.anchors.add(a);

			// And... last but not least, update the pictures Vector!!

			Range r = new Range();
			r.left = col;
			r.top = row;
			r.width = 1;
			r.height = 1;
			r.singleCell = true;

			Vector<Range> v = new Vector<Range>();
			v.addElement(r);

			// The key is the index of the anchor just added, matching how loading keys pictures by
			// anchor index.
			this.pictures.put(this.dc.anchors.size() - 1, v);
		} /* try */
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure while inserting the picture ends the whole process.
			System.exit(-1);
		} /* catch */
	} /* insertPicture() */

	/**
	 * Inserts a watermark.
	 */
	public void insertWatermark()
		{ new Watermark().insertWatermark(this); } /* insertWatermark() */

	/**
	 * Does nothing.
	 * 	
	 * @param imagePath Path of the image
	 */
	public void insertWatermark(String imagePath) {}

	/**
	 * Empties out the given area in the sheet.
	 * 	
	 * @param fromRow Index of the first row to be cleared out (0 means all rows)
	 * @param fromColumn Index of the first column to be cleared out (0 means all cells of the rows)
	 * @param columnCount Number of columns to be cleared out
	 * @param rowCount Number of rows to be cleared out
	 */
	public void clearSample(int fromRow, int fromColumn, int columnCount, int rowCount)
	{
		// special "all samples" (axisY)
		if(fromColumn == 0)
		{
			// fromColumn 0 clears every cell of the given rows, and fromRow 0 clears the given
			// columns in every row. Only values are nulled; cells, styles and formulas stay.
			for(int i = fromRow; i < fromRow + rowCount; i++)
			{
				Row row = this.getRowByIndex(i);
				if(row != null)
				{
					for(Integer idx : row.cells.keySet())
					{
						Cell cell = row.getCellByIndex(idx);
						if(cell != null)
							cell.cellValue = null;
					} /* for */
				} /* if */
			} /* for */
		} /* if */
		// special "all samples" (axisX)
		else if(fromRow == 0)
		{
			for(Integer idx : this.rows.keySet())
			{
				Row row = this.getRowByIndex(idx);
				if(row != null)
				{
					for(int i = fromColumn; i < fromColumn + columnCount; i++)
						if(row.cells.containsKey(i))
						{
							Cell cell = row.getCellByIndex(Integer.valueOf(i));
					
							if(cell != null)
								cell.cellValue = null;
						} /* if */
				} /* if */
			} /* for */
		} /* if */
		else
		{
			for(int i = fromRow; i < fromRow + rowCount; i++)
			{
				Row row = this.getRowByIndex(i);
				if(row != null)
				{
				
					for(int j = fromColumn; j < fromColumn + columnCount; j++)
						if(row.cells.containsKey(Integer.valueOf(j)))
						{
							Cell cell = row.getCellByIndex(Integer.valueOf(j));
					
							if(cell != null)
								cell.cellValue = null;
						} /* if */
				} /* if */
			} /* for */
		} /* else */
	} /* clearSample() */

	/**
	 * Finds the BPLSER or BPLRXY NamedRange with the same position and
	 * size as the given range.
	 * 	
	 * @param range Range object to search for
	 * 
	 * @return The NamedRange object found, or null
	 */
	private NamedRange getBPLSERRXYRangeName(Range range)
	{
		// Returns the first BPLSER or BPLRXY range with the same top, left, height and width.
		// Hashtable order is unspecified, so with several matches, which one is returned is not
		// defined.
		for(String key : Workbook.getInstance().ranges.keySet())
		{
			NamedRange r = Workbook.getInstance().ranges.get(key);
			if((r.BPLSER == true || r.BPLRXY == true) && r.top.equals(range.top) && r.left.equals(range.left) && r.height == range.height && r.width == range.width)
				return r;
		} /* for */

		return null;
	} /* getBPLSERRXYRangeName() */

	/**
	 * Updates all graphs belonging to this diagram through the NamedRange
	 * class.
	 * 	
	 * @param rel Relation of the chart
	 * 
	 * @return Hash containing the Ranges
	 */
	private Hashtable<String, NamedRange> getBPLSERRXYHash(Relations.Relation rel)
	{
		Chart c = rel.chart;

		// Ranges referenced by the chart.
		Range[] ranges = { 
					Range.decodeRangeExpr(c.txRange),		// txRange
					Range.decodeRangeExpr(c.catRange),	// catRange
					Range.decodeRangeExpr(c.valRange),
					Range.decodeRangeExpr(c.xValRange),
					Range.decodeRangeExpr(c.yValRange)
				       };

		// Keys are "tx", "cat", "val", "xVal" and "yVal". A chart range with no matching
		// NamedRange leaves its key out and prints a message.
		Hashtable<String, NamedRange> h = new Hashtable<String, NamedRange>();

		// Replace the links with Range id's, and etalon the samples to be
		// able to put inside real data points.

		if(ranges[0] != null)
		{
			NamedRange nr = getBPLSERRXYRangeName(ranges[0]);
			if(nr == null)
				System.err.println("There's no BPLSER range for this tx range: " + ranges[0].toString());
			else
			{
				h.put("tx", nr);
				// Arguments map top to fromRow, left to fromColumn, width to columnCount and
				// height to rowCount.
				clearSample(ranges[0].top, ranges[0].left, ranges[0].width, ranges[0].height);
				nr.setToLeftUpperCell();
			} /* else */
		} /* if */

		if(ranges[1] != null)
		{
			NamedRange nr = getBPLSERRXYRangeName(ranges[1]);
			if(nr == null)
				System.err.println("There's no BPLRXY range for this cat range: " + ranges[1].toString());
			else
			{
				h.put("cat", nr);
				clearSample(ranges[1].top, ranges[1].left, ranges[1].width, ranges[1].height);
				nr.setToLeftUpperCell();
			} /* else */
		} /* if */

		if(ranges[2] != null)
		{
			NamedRange nr = getBPLSERRXYRangeName(ranges[2]);
			if(nr == null)
				System.err.println("There's no BPLRXY range for this val range: " + ranges[2].toString());
			else
			{
				h.put("val", nr);
				clearSample(ranges[2].top, ranges[2].left, ranges[2].width, ranges[2].height);
				nr.setToLeftUpperCell();
			} /* else */
		} /* if */

		if(ranges[3] != null)
		{
			NamedRange nr = getBPLSERRXYRangeName(ranges[3]);
			if(nr == null)
				System.err.println("There's no BPLRXY range for this xVal range: " + ranges[3].toString());
			else
			{
				h.put("xVal", nr);
				clearSample(ranges[3].top, ranges[3].left, ranges[3].width, ranges[3].height);
				nr.setToLeftUpperCell();
			} /* else */
		} /* if */

		if(ranges[4] != null)
		{
			NamedRange nr = getBPLSERRXYRangeName(ranges[4]);
			if(nr == null)
				System.err.println("There's no BPLRXY range for this yVal range: " + ranges[4].toString());
			else
			{
				h.put("yVal", nr);
				clearSample(ranges[4].top, ranges[4].left, ranges[4].width, ranges[4].height);
				nr.setToLeftUpperCell();
			} /* else */
		} /* if */

		return h;
	} /* getBPLSERRXYHash() */

	/**
	 * Moves any picture or diagram upwards one row if actually deleting
	 * rows.
	 * 	
	 * @param picture Range representing a picture (or a diagram) in the
	 *                document
	 * @param rowNum Index of the row where the deletion is happening
	 * 
	 * @return Range representing the elements in the document -- null if
	 *         and only if the given picture or graph would be in a row
	 *         that is going to be deleted
	 */
	private Range moveUpIfDeleteRow(Range picture, int rowNum)
	{
		if(picture != null)
		{
			// A single-cell item on the deleted row is dropped. One below it moves up by one
			// unless its row is $-anchored or it covers a whole column.
			if(picture.singleCell == true)
			{
				if(picture.top.intValue() > rowNum)
				{
					if(picture.leftUpperRowDollar == false && picture.wholeColumn == false)
						picture.top = picture.top.intValue() - 1;
				} /* if */
				else if(picture.top.intValue() == rowNum)
					return null;
			} /* if */
			else
			{
				// Same rules as for the NID ranges: a one-row area on the deleted row disappears,
				// one below it moves up, and one starting on or spanning it shrinks. Example: top
				// 4, height 3, deleting row 4 gives height 2 with top still 4, since the next row
				// moves up into it.
				if(picture.top.intValue() == rowNum && picture.height == 1 && picture.wholeColumn == false)
					return null;
				else if(picture.top.intValue() > rowNum)
				{
					if(picture.leftUpperRowDollar == false && picture.wholeColumn == false)
						picture.top = picture.top.intValue() - 1;
				} /* if */
				else if(picture.top.intValue() == rowNum)
				{
					if(picture.leftUpperRowDollar == false && picture.wholeColumn == false)
						picture.height--;
				} /* if */
				else if(picture.top.intValue() < rowNum && picture.top.intValue() + picture.height - 1 > rowNum &&
					picture.leftUpperRowDollar == false && picture.wholeColumn == false)
						picture.height--;
			} /* else */
		} /* if */

		return picture;
	} /* moveUpIfDeleteRow() */

	/**
	 * Returns the requested cell.
	 * 	
	 * @param column Column index
	 * @param row Row index
	 * 
	 * @return Cell object
	 */
	public Cell getCell(int column, int row)
	{
		Row r = this.getRowByIndex(row);

		if(r != null)
			return r.getCellByIndex(column);

		return null;
	} /* getCell() */

	/**
	 * Merges the given cell with range.
	 * 	
	 * @param range Range to be merged
	 */
	public void addMergeCell(Range range)
		{ addMergeCell(range, 0, 0); } /* addMergeCell() */

	/**
	 * Merges the cell at the specified offset of the range.
	 * 	
	 * @param range Range to be merged
	 * @param rowOffset Index of the row offset
	 * @param columnOffset Index of the column offset
	 */
	public void addMergeCell(Range range, int rowOffset, int columnOffset)
	{
		Cell cell = getCell(range.left.intValue() + columnOffset, range.top.intValue() + rowOffset);
		if(cell == null)			// If no cell exists, an empty one will be created in its row.
		{
			cell = Cell.getEmptyCell(range.left.intValue() + columnOffset, this.sheetName);
			cell.cellStyle = getStyle(range.left.intValue() + columnOffset, range.top.intValue() + rowOffset);
			if(this.getRowByIndex(range.top.intValue() + rowOffset) == null)
				this.overwriteRow(new Row(range.top.intValue() + rowOffset, 0), range.top.intValue() + rowOffset);
			this.getRowByIndex(range.top.intValue() + rowOffset).insertCell(cell, range.left.intValue() + columnOffset, true);
		} /* if */
		// The merge size is stored on the top-left cell of the merged area.
		cell.mergeWidth = range.width;		// the previous cell will get his additional info.
		cell.mergeHeight = range.height;
	} /* addMergeCell() */

	// This shifts the PageB.s (Row and Col) which are inside fromRow:fromRow+rowSpan-1, fromCol:fromCol+colSpan-1
	// coordinate range. If rowSpan or colSpan is -1 then that means this shift will be done to the end of the
	// table.

	/**
	 * Shifts the PageB.s (Row and Col).
	 * 	
	 * @param fromRow Index of the first row to be shifted
	 * @param fromColumn Index of the first column to be shifted
	 * @param rowCount Number of rows
	 * @param columnCount Number of columns
	 * @param rowInc Row increment
	 * @param colInc Column increment
	 */
	public void shiftPBs(int fromRow, int fromColumn, int rowCount, int columnCount, int rowInc, int colInc)
	{
		for(int i = 0; i < this.rowBreaks.size(); i++)
		{
			int tmpi = this.rowBreaks.elementAt(i);
			// A count of -1 means no upper bound. Example: fromRow 5, rowCount 3, rowInc 2 moves
			// breaks on 5..7 to 7..9 and leaves a break on 8 alone.
			if(tmpi >= fromRow && (rowCount == -1 || tmpi <= fromRow + rowCount - 1)) tmpi += rowInc;
			this.rowBreaks.removeElementAt(i);
			this.rowBreaks.insertElementAt(tmpi, i);
		} /* for */

		for(int i = 0; i < this.colBreaks.size(); i++)
		{
			int tmpi = this.colBreaks.elementAt(i);
			if(tmpi >= fromColumn && (columnCount == -1 || tmpi <= fromColumn + columnCount - 1)) tmpi += colInc;
			this.colBreaks.removeElementAt(i);
			this.colBreaks.insertElementAt(tmpi, i);
		} /* for */
	} /* shiftPBs() */

	/**
	 * Returns true if a range is the 'parent' to other ranges.
	 * 	
	 * @param ranges Vector of ranges (to be tested)
	 * @param range Range
	 * 
	 * @return true if range is the left upper of ranges
	 */
	public boolean isLeftUpperOfRanges(Vector<Range> ranges, Range range)
	{
		// Only a single-cell range can qualify; a multi-cell range always gives false.
		if(range.singleCell)
			for(int i = 0; i < ranges.size(); i++)
			{
				Range r = ranges.elementAt(i);
				if(r.isLeftUpper(range.top, range.left))
					return true;
			} /* for */

		return false;
	} /* isLeftUpperOfRanges() */
	
	/**
	 * Returns the document.
	 * 	
	 * @return document
	 */
	public Document getDocument()
		{ return this.document; } /* getDocument() */
} /* class Sheet */
