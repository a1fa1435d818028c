package selmeto.drawings;

import selmeto.excel.Cell;
import selmeto.excel.Range;
import selmeto.excel.Workbook;
import selmeto.xmlreader.DOMHelper;
import selmeto.ziputil.ZipUtil;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Chart {
	public String txRange = null;
	public String catRange = null;
	public String valRange = null;
	public String xValRange = null;
	public String yValRange = null;
	
	public String chartType = null;
	
	private Node contentXml = null;
	public String fileName = null;
	
	/**
	 * When true, createXml skips the sorted x-value merge.
	 */
	public boolean CHRO = false;
	
	public static final String[] CHARTTYPES = { "areaChart","area3DChart","bar3DChart","barChart","bubble3D","bubbleChart","line3DChart","lineChart","ofPieChart","pie3DChart","pieChart","radarChart","scatterChart","surface3DChart","surfaceChart" };
	
	public static final String mainRef   = "c:chart/c:plotArea/";
	public static final String serRef    = "c:ser";
	public static final String txRef     = "c:ser/c:tx";
	public static final String catRef    = "c:ser/c:cat";
	public static final String valRef    = "c:ser/c:val";
	public static final String xValRef    = "c:ser/c:xVal";
	public static final String yValRef    = "c:ser/c:yVal";
	public static final String numRef    = "c:numRef/c:f";
	public static final String strRef    = "c:strRef/c:f";
	public static final String numCacheRef    = "c:numRef/c:numCache/";
	public static final String strCacheRef    = "c:strRef/c:strCache/";
	
	/**
	 * Template series detached from contentXml by loadFromXMLNode; createXml clones them and never
	 * inserts these nodes themselves.
	 */
	public Vector<Node> serNodes = new Vector<Node>();
	
	/**
	 * Name of the element that followed the template series in the plot area, null when they
	 * stood last; createXml inserts the new series before it.
	 */
	private String serNextRef = null;
	
	/**
	 * factory method
	 */
	public static Chart loadFromXMLNode(Node contentXml, String fileName){
		
		Chart ret = new Chart();
		
		ret.fileName = fileName;
		ret.contentXml = contentXml;
		
		//parse content
		
		//find type
		for(int i = 0; i < CHARTTYPES.length; i++){
			// The first type in CHARTTYPES found in the plot area wins, and only that type is
			// read. Returns null if none matches.
			if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i]) != null){
				ret.chartType = CHARTTYPES[i];
				
				//CATEGORY
				if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef) != null 
						&& DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/c:v") == null){
					
					Node n = null;
					if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/c:strRef") != null){
						
						ret.catRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/" + strRef).getTextContent();
						n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/" + strCacheRef);
					} else if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/c:numRef") != null){
						
						ret.catRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/" + numRef).getTextContent();
						n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + catRef + "/" + numCacheRef);
					}
					if(n != null){
						//remove cache for cat
						n.getParentNode().removeChild(n);
					}
				}
				
				//VALUE
				if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + valRef) != null 
						&& DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + valRef + "/c:v") == null){
					// val here must hold a c:numRef; another form leaves the lookup empty and
					// getTextContent fails. The same holds for xVal and yVal below, while tx must
					// hold a c:strRef.
					ret.valRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + valRef + "/" + numRef).getTextContent();
					Node n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + valRef + "/" + numCacheRef);
					if(n != null){
						//remove cache for val
						n.getParentNode().removeChild(n);
					}
				}
				
				//TITLE/TX
				if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + txRef) != null 
						&& DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + txRef + "/c:v") == null){
					ret.txRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + txRef + "/" + strRef).getTextContent();
					Node n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + txRef + "/" + strCacheRef);
					if(n != null){
						//remove cache for tx
						n.getParentNode().removeChild(n);
					}
				}
				
				//XVALUE
				if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + xValRef) != null 
						&& DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + xValRef + "/c:v") == null){
					ret.xValRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + xValRef + "/" + numRef).getTextContent();
					Node n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + xValRef + "/" + numCacheRef);
					if(n != null){
						//remove cache for xval
						n.getParentNode().removeChild(n);
					}
				}
				
				//YVALUE
				if(DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + yValRef) != null 
						&& DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + yValRef + "/c:v") == null){
					ret.yValRange = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + yValRef + "/" + numRef).getTextContent();
					Node n = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + yValRef + "/" + numCacheRef);
					if(n != null){
						//remove cache for yval
						n.getParentNode().removeChild(n);
					}
				}
				
				//collect all series nodes and remove them from the doc
				boolean found;
				// Each pass detaches the series it finds, so the next lookup finds another one.
				// Without the removeChild the loop would never end. After it, the plot area holds
				// no c:ser and serNodes holds the templates.
				do {
					found = false;
					
					Node ser = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + CHARTTYPES[i] + "/" + serRef);
					
					if(ser != null){
						found = true;
						ret.serNodes.addElement(ser);
						Node next = ser.getNextSibling();
						while(next != null && next.getNodeType() != Node.ELEMENT_NODE)
							next = next.getNextSibling();
						ret.serNextRef = (next == null) ? null : next.getNodeName();
						ser.getParentNode().removeChild(ser);
					}
				} while(found);
				
				// Returning inside the loop stops any later chart type from being read.
				return ret;
			}
		}
		
		return null;
	}
	
	/**
	 * creates a clone of the chart object
	 */
	@Override
	public Chart clone(){
		// Range fields are not copied and stay null on the clone; set them with setRanges if
		// needed.
		Chart ret = new Chart();
		
		ret.fileName = this.fileName;
		ret.contentXml = this.contentXml.cloneNode(true);
		ret.chartType = this.chartType;
		ret.serNodes = new Vector<Node>();
		ret.CHRO = CHRO;
		ret.serNextRef = serNextRef;
		
		for(int i = 0; i < this.serNodes.size(); i++){
			ret.serNodes.addElement(this.serNodes.elementAt(i).cloneNode(true));
		}
		
		return ret;
	}
	
	/**
	 * Sets the ranges by reference
	 */
	public void setRanges(String tx, String cat, String val, String xval, String yval){
		txRange = tx;
		catRange = cat;
		valRange = val;
		xValRange = xval;
		yValRange = yval;
	}
	
	/**
	 * Writes the ranges to an XML node
	 */
	public Node writeRanges(String[] values, Node xml, int counter){
		
		//set counters
		Node idx = DOMHelper.getNodeByXPath(xml, "c:idx");
		if(idx != null)
			((Element)idx).setAttribute("val", counter + "");
		Node order = DOMHelper.getNodeByXPath(xml, "c:order");
		if(order != null)
			((Element)order).setAttribute("val", counter + "");
		
		if(values[0] != null && DOMHelper.getNodeByXPath(xml, "c:tx") != null){
			Node tmp = DOMHelper.getNodeByXPath(xml, "c:tx/" + strRef);
			tmp.setTextContent(values[0]);
		}
		
		if(values[1] != null && DOMHelper.getNodeByXPath(xml, "c:cat") != null){
			// Categories are text or numbers, as loadFromXMLNode reads them.
			Node tmp = null;
			if(DOMHelper.getNodeByXPath(xml, "c:cat/c:strRef") != null)
				tmp = DOMHelper.getNodeByXPath(xml, "c:cat/" + strRef);
			else
				tmp = DOMHelper.getNodeByXPath(xml, "c:cat/" + numRef);
			tmp.setTextContent(values[1]);
		}
		
		if(values[2] != null && DOMHelper.getNodeByXPath(xml, "c:val") != null){
			Node tmp = DOMHelper.getNodeByXPath(xml, "c:val/" + numRef);
			tmp.setTextContent(values[2]);
		}
		
		if(values[3] != null && DOMHelper.getNodeByXPath(xml, "c:xVal") != null){
			Node tmp = DOMHelper.getNodeByXPath(xml, "c:xVal/" + numRef);
			tmp.setTextContent(values[3]);
		}
		
		if(values[4] != null && DOMHelper.getNodeByXPath(xml, "c:yVal") != null){
			Node tmp = DOMHelper.getNodeByXPath(xml, "c:yVal/" + numRef);
			tmp.setTextContent(values[4]);
		}
		
		return xml;
	}
	
	/**
	 * extracts counter
	 */
	public int getFileNameCounter(){
		// Expects names shaped like "chart12.xml": five leading characters and a four-character
		// extension are stripped, giving substring(5, 7) = "12". Any other shape throws on parse.
		return Integer.parseInt(fileName.substring(5, fileName.length() - 4));
	}
	
	/**
	 * creates the XML representation from the ranges
	 * and puts it into the zip output
	 */
	public void createXml(HashMap<String, Vector<Range>> ranges, Range templateRange){
		
		//get series node
		Node plotArea = DOMHelper.getNodeByXPath(contentXml, mainRef + "c:" + chartType);
		Node serNext = (serNextRef == null) ? null : DOMHelper.getNodeByXPath(plotArea, serNextRef);
		
		Vector<Range> txRanges = ranges.get("tx");
		Vector<Range> catRanges = ranges.get("cat");
		Vector<Range> valRanges = ranges.get("val");
		Vector<Range> xValRanges = ranges.get("xVal");
		Vector<Range> yValRanges = ranges.get("yVal");
		
		int rangeCount = 0;
		boolean example = true;
		
		// The series count comes from the first non-null list in the order tx, cat, val, xVal,
		// yVal. An empty list throws on lastElement.
		if(txRanges != null){
			rangeCount = txRanges.size();
			if(txRanges.lastElement() != null){
				example = false;
			}
		} else if(catRanges != null){
			rangeCount = catRanges.size();
			if(catRanges.lastElement() != null){
				example = false;
			}
		} else if(valRanges != null){
			rangeCount = valRanges.size();
			if(valRanges.lastElement() != null){
				example = false;
			}
		} else if(xValRanges != null){
			rangeCount = xValRanges.size();
			if(xValRanges.lastElement() != null){
				example = false;
			}
		} else if(yValRanges != null){
			rangeCount = yValRanges.size();
			if(yValRanges.lastElement() != null){
				example = false;
			}
		}
		
		//if the last series is empty, it is the example series - don't use it
		if(example == true){
			rangeCount--;
		}
		
		String[] refs = null;
		Node ser = null;
		// The sorted merge runs only when CHRO is false and category ranges exist. Otherwise each
		// range's reference is copied as is.
		if(this.CHRO == false && catRanges != null){
			/*
			 * Collect all X values of the series in alphabetical order, then go through
			 * all series and put their cells at the position of the matching X value,
			 * so that ordered arrays of the corresponding y-values are created
			 */
			
			Vector<String> rxValRefs = new Vector<String>();
			
			for(int i = 0; i < rangeCount; i++){
				
				Range tmpCatRange = catRanges.elementAt(i);
				
				if(tmpCatRange.height == 1){
					for(int j = tmpCatRange.left; j < tmpCatRange.left + tmpCatRange.width; j++){
						Cell c = Workbook.getInstance().sheets.get(tmpCatRange.sheetName).getCell(j, tmpCatRange.top);
						
						//insert the x value in alphabetical order
						// The first series builds the list: each x value goes before the first
						// entry that sorts after it, or is appended. A later series only looks its
						// values up, and the program exits on one the list lacks.
						boolean inserted = i > 0 && rxValRefs.contains(c.cellValue.toString());
						for(int l = 0; i == 0 && l < rxValRefs.size(); l++){
							if(rxValRefs.elementAt(l).compareTo(c.cellValue.toString()) > 0){
								rxValRefs.insertElementAt(c.cellValue.toString(), l);
								inserted = true;
								break;
							}
						}
						if(inserted == false){
							if(i == 0){
								rxValRefs.addElement(c.cellValue.toString());
							} else {
								System.err.println("X-value (" + c.cellValue.toString() + ") doesn't exist in former datarows");
								System.exit(-1);
							}
						}
						
					}
				} else {
					for(int j = tmpCatRange.top; j < tmpCatRange.top + tmpCatRange.height; j++){
						// Only the left column's x values are taken, once per row, as the second pass
						// below reads them.
						for(int k = tmpCatRange.left; k < tmpCatRange.left + 1; k++){
							Cell c = Workbook.getInstance().sheets.get(tmpCatRange.sheetName).getCell(tmpCatRange.left, j);
							//insert the x value in alphabetical order
							boolean inserted = i > 0 && rxValRefs.contains(c.cellValue.toString());
							for(int l = 0; i == 0 && l < rxValRefs.size(); l++){
								if(rxValRefs.elementAt(l).compareTo(c.cellValue.toString()) > 0){
									rxValRefs.insertElementAt(c.cellValue.toString(), l);
									inserted = true;
									break;
								}
							}
							if(inserted == false){
								if(i == 0){
									rxValRefs.addElement(c.cellValue.toString());
								} else {
									System.err.println("X-value (" + c.cellValue.toString() + ") doesn't exist in former datarows");
									System.exit(-1);
								}
							}
						}
					}
				}
			}
			//transform into array
			String[] xValArray = new String[rxValRefs.size()];
			for(int x = 0; x < rxValRefs.size(); x++){
				xValArray[x] = rxValRefs.elementAt(x);
			}
			
			//create an n-cells * m-series vector
			Vector<Cell[][]> localVec = new Vector<Cell[][]>();
			
			//go through all series
			for(int i = 0; i < rangeCount; i++){
				//series have not been ordered directly by the x value, so do it now -> filter line by line, column by column
				Cell[][] tmpVec = new Cell[xValArray.length][4];//sort all value as 4-column array: 0: x-value 1: y-value 2: xValues (bubble) 3: yValues (bubble)
				
				//fill it with values
				Range tmpCatRange = catRanges.elementAt(i);
				Range tmpValRange = null;
				if(valRanges != null)
					tmpValRange = valRanges.elementAt(i);
				Range tmpXValRange = null;
				if(xValRanges != null)
					tmpXValRange = xValRanges.elementAt(i);
				Range tmpYValRange = null;
				if(yValRanges != null)
					tmpYValRange = yValRanges.elementAt(i);
				
				// catPos counts how often the same x value has repeated in a row, so repeats fill
				// separate slots. For "a","a", the first goes to the first "a" slot and the second
				// to the next "a" slot.
				String lastCellVal = null;
				int catPos = 0;
				
				if(tmpCatRange.height == 1){
					for(int j = tmpCatRange.left; j < tmpCatRange.left + tmpCatRange.width; j++){
						Cell c = Workbook.getInstance().sheets.get(tmpCatRange.sheetName).getCell(j, tmpCatRange.top);
						String xValue = c.cellValue.toString();
						if(lastCellVal == null){
							lastCellVal = xValue;
							catPos = 0;
						} else {
							if(lastCellVal.equals(xValue)){
								catPos++;
							} else {
								lastCellVal = xValue;
								catPos = 0;
							}
						}
						
						//get the current position for the new value in the series
						int toSet = 0;
						for(int l = 0; l < xValArray.length; l++){
							if(xValArray[l].equals(xValue)){
								if(toSet == catPos){
									//this is the right one
									//get all the other values for the x-y cells
									Cell valCell = null;
									// Horizontal layout: val, xVal and yVal are read from the same
									// column j on their own top row, so these ranges must line up
									// with the category range.
									if(tmpValRange != null)
										valCell = Workbook.getInstance().sheets.get(tmpValRange.sheetName).getCell(j, tmpValRange.top);
									Cell xValCell = null;
									if(tmpXValRange != null)
										xValCell = Workbook.getInstance().sheets.get(tmpXValRange.sheetName).getCell(j, tmpXValRange.top);
									Cell yValCell = null;
									if(tmpYValRange != null)
										yValCell = Workbook.getInstance().sheets.get(tmpYValRange.sheetName).getCell(j, tmpYValRange.top);
									
									tmpVec[l][0] = c;
									tmpVec[l][1] = valCell;
									tmpVec[l][2] = xValCell;
									tmpVec[l][3] = yValCell;
									
									break;
								} else {
									toSet++;
								}
							}
						}
					}
				} else {
					for(int j = tmpCatRange.top; j < tmpCatRange.top + tmpCatRange.height; j++){
						
						Cell c = Workbook.getInstance().sheets.get(tmpCatRange.sheetName).getCell(tmpCatRange.left, j);
						String xValue = c.cellValue.toString();
						
						if(lastCellVal == null){
							lastCellVal = xValue;
							catPos = 0;
						} else {
							if(lastCellVal.equals(xValue)){
								catPos++;
							} else {
								lastCellVal = xValue;
								catPos = 0;
							}
						}
						//get the current position for the new value in the series
						int toSet = 0;
						for(int l = 0; l < xValArray.length; l++){
							if(xValArray[l].equals(xValue)){
								if(toSet == catPos){
									//this is the right one
									//get all the other values for the x-y cells
									Cell valCell = null;
									// Vertical layout: values come from row j in each range's left
									// column, matching the category row.
									if(tmpValRange != null)
										valCell = Workbook.getInstance().sheets.get(tmpValRange.sheetName).getCell(tmpValRange.left, j);
									Cell xValCell = null;
									if(tmpXValRange != null)
										xValCell = Workbook.getInstance().sheets.get(tmpXValRange.sheetName).getCell(tmpXValRange.left, j);
									Cell yValCell = null;
									if(tmpYValRange != null)
										yValCell = Workbook.getInstance().sheets.get(tmpYValRange.sheetName).getCell(tmpYValRange.left, j);
									
									tmpVec[l][0] = c;
									tmpVec[l][1] = valCell;
									tmpVec[l][2] = xValCell;
									tmpVec[l][3] = yValCell;
									break;
								} else {
									toSet++;
								}
							}
						}
					}
				}
				
				localVec.addElement(tmpVec);
			}
			
			//Now create the real charts with references for each series
			
			for(int i = 0; i < localVec.size(); i++){
				
				refs = new String[5];
				
				refs[0] = null;
				if(txRanges != null)
					refs[0] = txRanges.elementAt(i).getReference();
				refs[1] = null;
				refs[2] = null;
				refs[3] = null;
				refs[4] = null;
				
				for(int j = 0; j < localVec.elementAt(i).length; j++){
					Cell catCell = localVec.elementAt(i)[j][0];
					Cell valCell = localVec.elementAt(i)[j][1];
					Cell xValCell = localVec.elementAt(i)[j][2];
					Cell yValCell = localVec.elementAt(i)[j][3];
					// Every x slot must have been filled by this series. An empty slot means the
					// series lacks a value the sorted list holds, and the process exits.
					if(catCell != null){
						if(refs[1] == null){
							refs[1] = catCell.sheetName + "!" + Cell.getColumnName(catCell.column) + catCell.row;
						} else {
							refs[1] += "," + catCell.sheetName + "!" + Cell.getColumnName(catCell.column) + catCell.row;
						}
					} else {
						//not allowed
						System.err.println("There's no X-value range for a chart!");
						System.exit(-1);
					}
					if(valCell != null){
						if(refs[2] == null){
							refs[2] = valCell.sheetName + "!" + Cell.getColumnName(valCell.column) + valCell.row;
						} else {
							refs[2] += "," + valCell.sheetName + "!" + Cell.getColumnName(valCell.column) + valCell.row;
						}
					}
					if(xValCell != null){
						if(refs[3] == null){
							refs[3] = xValCell.sheetName + "!" + Cell.getColumnName(xValCell.column) + xValCell.row;
						} else {
							refs[3] += "," + xValCell.sheetName + "!" + Cell.getColumnName(xValCell.column) + xValCell.row;
						}
					}
					if(yValCell != null){
						if(refs[4] == null){
							refs[4] = yValCell.sheetName + "!" + Cell.getColumnName(yValCell.column) + yValCell.row;
						} else {
							refs[4] += "," + yValCell.sheetName + "!" + Cell.getColumnName(yValCell.column) + yValCell.row;
						}
					}
				}
				
				// Joined references form a list such as "(Sheet1!A1,Sheet1!C1)". refs[1] is never
				// null here, because an empty slot already exited above.
				refs[1] = "(" + refs[1] + ")";
				if(refs[2] != null){
					refs[2] = "(" + refs[2] + ")";
				}
				if(refs[3] != null){
					refs[3] = "(" + refs[3] + ")";
				}
				if(refs[4] != null){
					refs[4] = "(" + refs[4] + ")";
				}
				
				// Over 255 characters only warns; the formula is still written.
				if(refs[1].length() > 255){
					System.err.println(refs[1]);
					System.err.println("Chart formula length (CAT) is more than 255 character! Formula might be truncated!");
				}
				if(refs[2] != null  && refs[2].length() > 255){
					System.err.println(refs[2]);
					System.err.println("Chart formula length (VAL) is more than 255 character! Formula might be truncated!");
				}
				if(refs[3] != null  && refs[3].length() > 255){
					System.err.println(refs[3]);
					System.err.println("Chart formula length (XVAL) is more than 255 character! Formula might be truncated!");
				}
				if(refs[4] != null  && refs[4].length() > 255){
					System.err.println(refs[4]);
					System.err.println("Chart formula length (YVAL) is more than 255 character! Formula might be truncated!");
				}
				//create a series with the given ranges
				ser = null;
				// Series beyond the number of templates reuse the first template, so serNodes must
				// not be empty.
				if(i >= serNodes.size()){
					//take first
					ser = serNodes.elementAt(0).cloneNode(true);
				} else {
					//fill with the proper series
					ser = serNodes.elementAt(i).cloneNode(true);
				}
				
				ser = writeRanges(refs, ser, i);
				
				//add this to the plot area of XML
				plotArea.insertBefore(ser, serNext);
			}
		} else {
			//simple logic for categories
			for(int i = 0; i < rangeCount; i++){
				
				refs = new String[5];
				
				// Fewer ranges in a list than rangeCount makes elementAt throw, and the process
				// exits.
				try {
					if(txRanges != null)
						refs[0] = txRanges.elementAt(i).getReference();
					else 
						refs[0] = null;
				} catch(Exception e){
					System.err.println("Non-existing diagram range (tx)!");
					System.exit(-1);
				}
				try {
					if(catRanges != null)
						refs[1] = catRanges.elementAt(i).getReference();
					else
						refs[1] = null;
				} catch(Exception e){
					System.err.println("Non-existing diagram range (cat)!");
					System.exit(-1);
				}
				try {
					if(valRanges != null)
						refs[2] = valRanges.elementAt(i).getReference();
					else
						refs[2] = null;
				} catch(Exception e){
					System.err.println("Non-existing diagram range (val)!");
					System.exit(-1);
				}
				try {
					if(xValRanges != null)
						refs[3] = xValRanges.elementAt(i).getReference();
					else
						refs[3] = null;
				} catch(Exception e){
					System.err.println("Non-existing diagram range (xVal)!");
					System.exit(-1);
				}
				try {
					if(yValRanges != null)
						refs[4] = yValRanges.elementAt(i).getReference();
					else
						refs[4] = null;
				} catch(Exception e){
					System.err.println("Non-existing diagram range (yVal)!");
					System.exit(-1);
				}
				
				//create a series with the given ranges
				ser = null;
				if(i >= serNodes.size()){
					//take first
					ser = serNodes.elementAt(0).cloneNode(true);
				} else {
					//fill with the proper series
					ser = serNodes.elementAt(i).cloneNode(true);
				}
				
				ser = writeRanges(refs, ser, i);
				
				//add this to the plot area of XML
				plotArea.insertBefore(ser, serNext);
			}
		}
		
		//put the document to the final xlsx
		ZipUtil.getZipUtility().putEntry("xl/charts/" + fileName, DOMHelper.serializeNode(contentXml));
	}
}
