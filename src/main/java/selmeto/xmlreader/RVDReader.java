package selmeto.xmlreader;

import selmeto.excel.Cell;
import selmeto.excel.NamedRange;
import selmeto.excel.Range;
import selmeto.excel.Row;
import selmeto.excel.Sheet;
import selmeto.excel.Workbook;
import selmeto.param.ParamManager;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * State is static: set wb before parsing, and nodePaths must start empty, because paths are built
 * from whatever it holds.
 */
public class RVDReader {
    public static Stack<String> nodePaths = new Stack<String>();    
    public static Workbook wb;    
    public static long start = System.currentTimeMillis();
    // SAX event handler
	public static class XMLHandler extends DefaultHandler {
		private String data = "";
		private String nodeName = "";
		private boolean isVoid = false;
		// inlineStr stand for <c t="inlineStr">
		private String dataType = null;
		private boolean needData = false;
		
		@Override		
		public void startElement(String uri, String localName, String qName,
				Attributes attrs) throws SAXException {
			// reset data placeholder
			data = "";
			// Names are lowercased, so range keys in wb.ranges must be lowercase to match.
			nodeName = qName.toLowerCase();
			needData = true;
			dataType = null;
			String nodePath = "";
			// The root and its direct child both use the bare name; deeper elements get a dotted
			// path, so <root><rec><f_a> gives "root", "rec", "rec.f_a".
			if (nodePaths.size() == 0) {
				// first node, nodePath=nodeName
				nodePath = nodeName;
			} else if (nodePaths.size() == 1) {
				// second node, nodePath=nodeName
				nodePath = nodeName;
			} else {
				// non-first node (the third and later node)
				// nodePath=parentNodePath + "." + nodeName
				nodePath = nodePaths.lastElement() + "." + nodeName;
			}
			// all children(element) will pop after endElement()
			nodePaths.push(nodePath);
			
			// Insert range with NR=nodePath, if exists 
			NamedRange nr = wb.ranges.get(nodePath);
			// Every occurrence of a range resets its insertion state and moves dependent NID, rxy
			// and child ranges to its current top/left before it is inserted.
			if (nr != null) {
				// clear Range insertion history
				nr.clearInserted();
				// clear repeatingCounter
				nr.clearRepeatingCounter(false);
				// set RInserted to true
				nr.setInserted(true);
				
				for (int i = 0; i < nr.NIDranges.size(); i++) {
					nr.NIDranges.elementAt(i).setNewPosition();
				}

				for (int i = 0; i < nr.insertedBPLSERRXYranges.size(); i++) {
					NamedRange rxyRange = nr.insertedBPLSERRXYranges
							.elementAt(i);
					// Rxy ranges keep a fixed offset from nr, so top 10 plus relTop 2 gives 12.
					rxyRange.top = nr.top + rxyRange.relTop;
					rxyRange.left = nr.left + rxyRange.relLeft;
					rxyRange.currentWidth = rxyRange.width;
					rxyRange.currentHeight = rxyRange.height;
				}

				// set new position of children
				for (int i = 0; i < nr.children.size(); i++) {
					nr.children.elementAt(i).setNewPosition();
				}

				if (nr.BPLSNG) {
					// A single-insertable range seen a second time ends the run.
					if (nr.repeatingCounter > 0) {
						System.err.println(nr.toString());
						System.err
								.println("Multi-inserting! Single-insertable range (_bplsng) can be inserted only once!");
						System.exit(-1);
					} else {
						// bplsng only 
						if (attrs.getLength() > 0) {
							boolean btFound = false;
							isVoid = (attrs.getValue("w") != null);
							
							// check ri
							if (attrs.getValue("ri") != null) {
								// A token in ri that is not visible stops text collection and
								// shows "***".
								needData = ParamManager.getManager().containRI(
										attrs.getValue("ri"));
							}
							
							if (needData) {
								for (int i = 0; i < attrs.getLength(); i++) {
									String qn = attrs.getQName(i).toLowerCase();

									if (qn==null || "".equals(qn)){
										qn = attrs.getLocalName(i).toLowerCase();
									}
									// check bt attribute
									if ("bt".equals(attrs.getQName(i).toLowerCase())) {
										btFound = true;
										if ("CHR".equalsIgnoreCase(attrs
												.getValue(i))) {
											// <c t="inlineStr">
											dataType = "inlineStr";
										}

										// fv has higher priority with raw
										if (nr.FV && (attrs.getValue("fv") != null)) {
											data = attrs.getValue("fv");
											needData = false;
										} else {
											if (attrs.getValue("raw") != null) {
												data = attrs.getValue("raw");
												// no more data to collect
												needData = false;
											}
										}
									}
								} // end for (int i = 0; i < attrs.getLength(); i++) 
								// no bt attribute: use fv if present
								if (!btFound && nr.FV
										&& attrs.getValue("fv") != null) {
									data = attrs.getValue("fv");
									needData = false;
									// <c t="inlineStr">
									dataType = "inlineStr";
								}
								
							} else {
								// no need data, only show ***
								data="***";
							}
						} // end if (attrs.getLength() > 0) 
					}
				} // end if (nr.BPLSNG)

				// Runs after all positions above are updated.
				nr.insertRange();

				// add merge cells
				for (int i=0; i<nr.mergeRanges.size(); i++){
					Range mr=nr.mergeRanges.elementAt(i);
					Sheet sheet=Workbook.getInstance().sheets.get(nr.sheetName);
					// Merge ranges are relative and are offset by this occurrence's top/left.
					sheet.addMergeCell(mr, nr.top, nr.left);
				}
			} else if (nodePath != null) {
				// names are like
				// *.a , *.b , *.c
				needData = true;
				// Elements without their own range follow the same ri check, and here fv always
				// takes priority over raw; a masked element keeps its "***".
				if (attrs.getValue("ri") != null) {
					needData = ParamManager.getManager().containRI(
							attrs.getValue("ri"));
				}
				if (!needData) {					
					data="***";
				}
				
				if (needData && attrs.getValue("bt") != null) {
					// fv has higher priority with raw
					if (attrs.getValue("fv") != null) {
						data = attrs.getValue("fv");
						needData = false;
					} else {
						if (attrs.getValue("raw") != null) {
							data = attrs.getValue("raw");
							// no more data to collect
							needData = false;
						} 
					}

				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {			
			// Looks up the range for the element being closed; the path is popped only at the end.
			NamedRange nr = wb.ranges.get(nodePaths.lastElement());
			if (nr != null) {
				String pictureName=null;
				Sheet sheet = wb.sheets.get(nr.sheetName);
				// fill value into the last cell of range
				// assume only apply on a single cell range
				if (data != null && !"".equals(data) && nr.singleCell
						&& nr.getRangeHNameString().contains("f_")) {
					// Reached only for non-empty data in a single-cell range whose name contains
					// "f_". A missing row is created at nr.top.
					Row row = sheet.getRowByIndex(nr.top);
					if (row == null) {
						row = new Row(nr.top, 0);
						sheet.rows.put(nr.top, row);
					}

					// insert data into the last cell of the range
					Cell cell = row.getCellByIndex(nr.left);
					if (cell == null) {
						cell = Cell.getEmptyCell(nr.left, nr.sheetName);
						// A new cell takes the sheet style at this position; an existing cell
						// keeps its own style.
						cell.cellStyle = sheet.getStyle(nr.left, nr.top);
						cell.cellValue = data;
						row.insertCell(cell, nr.left, true);
					} else {						
						// keep old cell style
						if (nr.PIC) {
							// For pictures, the third cell of the first range row holds the
							// picture name.
							Cell dummyCell=(Cell)nr.rangeCells.elementAt(0).elementAt(2);
							pictureName=(String)dummyCell.cellValue;
						}
						cell.cellValue = data;
					}
					
					// <c t="inlineStr">
					cell.dataType = dataType;
					cell.isVoid=isVoid;

					if (nr.PIC) {
						// A leading "!" makes the path relative to picpath: "!logo.png" with
						// picpath "/img" gives "/img/logo.png".
						if (data.startsWith("!")) {
							data = ParamManager.getManager().getProperty(
									ParamManager.PICPATH)
									+ "/" + data.substring(1);
						}
						sheet.insertPicture(data,pictureName, cell, nr.left, nr.top);
					} 
					
					// Consecutive cells grow the last rxy block. For a block at top 3, left 2,
					// 1x1, a cell at (4,2) makes it 2 high, and a cell at (3,3) makes it 2 wide.
					// Anything else starts a new 1x1 block, and a null last entry is replaced.
					if (nr.hasBPLRXY) {
						// get range for rxy
						NamedRange rxyrng=Workbook.getInstance().ranges.get("_bplrxy."+nr.getRangeHNameString());
						Vector<Range> vrng=rxyrng.BPLRXYSERranges.lastElement();

						if (vrng.size()==0){
							Range r=new Range();
							r.sheetName=nr.sheetName;
							r.left=nr.left;
							r.top=nr.top;
							r.width=1;
							r.height=1;
							r.singleCell=true;
							vrng.addElement(r);
						} else {
							Range lastRng=vrng.lastElement();
							if (lastRng==null){
								Range r=new Range();
								r.sheetName=nr.sheetName;
								r.left=nr.left;
								r.top=nr.top;
								r.width=1;
								r.height=1;
								r.singleCell=true;
								vrng.removeElementAt(vrng.size()-1);
								vrng.addElement(r);
							} else {
								if (nr.top==lastRng.top+lastRng.height && nr.left==lastRng.left+lastRng.width-1){
									lastRng.height++;
									lastRng.singleCell=false;
								} else if (nr.top==lastRng.top+lastRng.height-1 && nr.left==lastRng.left+lastRng.width){
									lastRng.width++;									
									lastRng.singleCell=false;
								} else {							
									Range r=new Range();
									r.sheetName=nr.sheetName;
									r.left=nr.left;
									r.top=nr.top;
									r.width=1;
									r.height=1;
									r.singleCell=true;
									vrng.addElement(r);
								}
								// replace;
								rxyrng.BPLRXYSERranges.removeElementAt(rxyrng.BPLRXYSERranges.size()-1);
								// Re-appends the same vector so it stays the last element.
								rxyrng.BPLRXYSERranges.addElement(vrng);
								
							}
						}						
					} else if (nr.hasBPLSER){
						// SERx or SERy					
						NamedRange serrng=Workbook.getInstance().ranges.get("_bplser."+nr.getRangeHNameString());
						// Series never merge: every value appends its own 1x1 range.
						Vector<Range> vrng=serrng.BPLRXYSERranges.lastElement();
						Range nxt=null;
						if (vrng.size()==0){
							nxt=new Range();
							nxt.sheetName=nr.sheetName;
							nxt.left=nr.left;
							nxt.top=nr.top;
							nxt.width=1;
							nxt.height=1;
							nxt.singleCell=true;
							vrng.addElement(nxt);							
						} else {						
							Range lastRng=vrng.lastElement();
							if (lastRng==null){
								nxt=new Range();
								nxt.sheetName=nr.sheetName;
								nxt.left=nr.left;
								nxt.top=nr.top;
								nxt.width=1;
								nxt.height=1;
								nxt.singleCell=true;
								vrng.removeElementAt(vrng.size()-1);
								vrng.addElement(nxt);								
							} else {
								nxt=new Range();
								nxt.sheetName=nr.sheetName;
								nxt.left=nr.left;
								nxt.top=nr.top;
								nxt.width=1;
								nxt.height=1;
								nxt.singleCell=true;								
								vrng.addElement(nxt);								
							}
						}
						
					}
					
					// Cleared after the picture and rxy/ser bookkeeping, so the cell keeps its
					// style but no value.
					if (nr.CLR) {
						cell.cellValue = null;
					}
				}

				// insert range with non-predefined Named Range (NID) 
				nr.insertNonInserteds(false);

				// this is root range , will insert blank rows if all
				// children empty
				boolean newline = (nr.left == 0 && nr.parent == null);
				for (int i = 0; i < nr.children.size(); i++) {
					NamedRange child = nr.children.elementAt(i);
					if (!child.singleCell) {
						if (!child.isInserted() && child.left == 0) {
							// insert blank row
							for (int r = child.top; r < (child.top + child.height); r++) {
								// A multi-cell child at column 0 that received no data has its
								// rows emptied.
								Row row = sheet.getRowByIndex(r);
								if (row == null) {
									row = new Row(r, 0);
									sheet.rows.put(r, row);
								}
								row.empty();
							}
						} else {
							newline = false;
						}
					} else {
						if (child.isInserted()) {
							newline = false;
						}
					}
				}

				// force insert blank row
				if (newline) {
					// No child was inserted, so every row of the range is emptied.
					for (int r = nr.top; r < (nr.top + nr.height); r++) {
						Row row = sheet.getRowByIndex(r);
						// Row can be null if no children inserted
						if (row == null) {
							row = new Row(r, 0);
							sheet.rows.put(r, row);
						}
						row.empty();
					}
				}

				// Snapshots are cloned before the position advances below, so each holds this
				// occurrence's area.
				if (nr.UNION) {
					// for union, push current range(clone from nr) into unionRanges
					nr.unionRanges.addElement(nr.clone());
				} else if (nr.FSEP) {
					// for fsep, push current range(clone from nr) into fsepRanges
					nr.fsepRanges.addElement(nr.clone());
				} else if (nr.EXPANDED) {
					if (nr.expandedRange == null) {
						nr.expandedRange = nr.clone();
					} else {
						// get Maximum area 
						if (nr.left == nr.expandedRange.left
								+ nr.expandedRange.width) {
							// Grows when this occurrence sits directly right of or below the
							// stored area: left 0 width 2 plus left 2 width 2 gives width 4. A
							// non-adjacent occurrence restarts it.
							nr.expandedRange.width = nr.expandedRange.width + nr.width;
							nr.expandedRange.singleCell = false;
						} else if (nr.top == nr.expandedRange.top
								+ nr.expandedRange.height) {
							nr.expandedRange.height = nr.expandedRange.height + nr.height;
							nr.expandedRange.singleCell = false;
						} else {
							// clear, copy
							nr.expandedRange = nr.clone();
						}
					}
				}
				
				// Names that do not resolve to a range are skipped.
				for (int i=0;i<nr.expandingNRs.size();i++){
					NamedRange evr=Workbook.getInstance().ranges.get(nr.expandingNRs.elementAt(i));
					// dummy check
					if (evr!=null){
						evr.clearExpandedRange();
					}
				}
				
				// insert range with predefined Named Range (NID) 
				for (int i = 0; i < nr.NIDranges.size(); i++) {
					nr.NIDranges.elementAt(i).insertNID();
				}

				// The break goes at the last row or column of this occurrence, before the position
				// moves on.
				if (nr.PB){
					if (nr.BPLVER){
						// add page break horizontal
						sheet.rowBreaks.addElement(nr.top+nr.currentHeight-1);
					} else if (nr.BPLHOR){
						// add page break vertical
						sheet.colBreaks.addElement(nr.left+nr.currentWidth-1);				
					}
				}
				
				// update position
				if (nr.BPLHOR) {
					// Advancing by the current size makes the next repetition start just after
					// this one; the size is then reset to the base width/height.
					nr.left += nr.currentWidth;
				}

				if (nr.BPLVER) {
					nr.top += nr.currentHeight;
				}
				
				// reset currentWidth, currentHeight
				nr.currentWidth = nr.width;
				nr.currentHeight = nr.height;
			} else {
				// Elements without a range pass their path and text to every sheet's header/footer
				// writer.
				for (String shName:Workbook.getInstance().sheets.keySet()){
					Sheet sheet=Workbook.getInstance().sheets.get(shName);
					sheet.writeHeaderFooter(nodePaths.lastElement(), data);
				}
			}
			// clear data then pop node path
			data = "";
			nodePaths.pop();
		}

		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException {
			// only bplsng and leaf node if fill data
			if (needData){
				// Text can arrive in several chunks, so it is appended; needData false drops it.
				String value = new String(ch, start, length);
				data += value;
			}			
		}

		@Override
		public void endDocument() {
			// look for ranges do not repeat and outside (must in BPLVER) 
			for (java.util.Iterator<String> itr = Workbook.getInstance().ranges.keySet().iterator(); itr.hasNext();){
				String rn=itr.next();
				NamedRange nr=Workbook.getInstance().ranges.get(rn);
				// ignore ranges with parent
				if (nr.parent==null && nr.repeatingCounter==0 && nr.BPLVER){
					if (nr.left==0 && !nr.isInserted()){
						for (int r = nr.top; r < (nr.top + nr.height); r++) {
							Sheet sheet=Workbook.getInstance().sheets.get(nr.sheetName);
							Row row = sheet.getRowByIndex(r);
							if (row == null) {
								row = new Row(r, 0);
								sheet.rows.put(r, row);
							}
							row.empty();
						}
					}
				}
			}	
		 }
	}

	// Parse the given xml file
	public void parse(String name) {
		// Use the static factory to create an instance of the factory
		SAXParserFactory spf = SAXParserFactory.newInstance();

		XMLHandler xmlHandler = new XMLHandler();
		try {
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			// Errors name the file here and are passed on, so parseXMLStream ends the run.
			sp.parse(new File(name), xmlHandler);
		} catch (Exception e) {
			System.err.println("File Read Error: " + name);
			throw new IllegalStateException(e);
		}
	}

	// Parse the given xml file, exit on error
	public static void parseXMLStream(String rvdxml) {
		try {
			new RVDReader().parse(rvdxml);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
