package selmeto.excel;

import selmeto.formula.Formula;
import selmeto.formula.FormulaManager;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Column numbers are 1-based (A = 1) and limited to A..IV. formulaIndex -1 means the cell has no
 * formula.
 */
public class Cell {

	public int column;
	public int row;

	// t attribute (data type)
	public String dataType;
	// s attribute cell style 
	public String cellStyle;

	public Object cellValue;

	public boolean isVoid = false;

	public int formulaIndex = -1;

	public Vector<Range> formulaRanges = new Vector<Range>();

	public String sheetName = null;

	/**
	 * Offset for formula indexes created here. It keeps them apart from shared-formula indexes
	 * taken from the si attribute, as long as si stays below 2000.
	 */
	public static final int SHARED = 2000;
	public static final int CONDITIONAL = 5000;
	public static final int MAX_CELL_LENGTH = 20000;


	public int mergeWidth = 0;
	public int mergeHeight = 0;

	public static final int MAXCOLUMNNUMBER = 256;

	private static HashMap<String, Integer> columnLookupTable = new HashMap<String, Integer>();
	private static HashMap<Integer, String> columnReverseLookupTable = new HashMap<Integer, String>();

	// initializing lookup tables for columns
	static {
		String MAXCHARS[] = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		String colRef = "";
		for(int i=0; i < MAXCOLUMNNUMBER; i++) {
			colRef = "";
			int currentcolumn = i;
			// With at most 256 columns, the name has at most two letters, so the loop runs at most
			// once. For example, i = 26 gives "A" + "A" = "AA", stored as 27, and i = 255 gives
			// "IV" = 256.
			int positioncounter = currentcolumn / 26;
			int lastcharacter = currentcolumn % 26;
			while(positioncounter > 0) {
				int currentCharacterIndex = (positioncounter - 1) % 26;
				colRef = colRef + MAXCHARS[currentCharacterIndex];
				positioncounter = positioncounter / 26;
			}
			colRef += MAXCHARS[lastcharacter];
			columnLookupTable.put(colRef, i+1);
			columnReverseLookupTable.put(i+1, colRef);
		}
	}

	public static Cell getEmptyCell(int col, String sheetName) {
		Cell res = new Cell();
		res.column = col;
		res.sheetName = sheetName;
		return res;
	}

	/**
	 * Copies style, type and value. For a formula cell, the copy gets its own ranges and is
	 * registered with its sheet, which must already be loaded. For any other cell, the value is
	 * cleared.
	 */
	public static Cell getEmptyCell(Cell org) {

		//clone the cell
		Cell res = org.clone();


		if(org.formulaIndex != -1) {
			//formula copy
			res.formulaIndex = org.formulaIndex;
			// register the copy with the formula cells of its sheet
			res.cloneRanges(FormulaManager.getFormula(org.formulaIndex, org.sheetName).ranges);
			Workbook.getInstance().sheets.get(res.sheetName).formulaCells.addElement(res);
		} else {
			//drop the value
			res.cellValue = null;
		}

		return res;
	}

	@Override
	protected Cell clone() {
		// row, formulaIndex, formulaRanges and the merge sizes are not copied. cellValue always
		// becomes a String.
		Cell tmp = new Cell();
		tmp.cellStyle = cellStyle;
		tmp.sheetName = sheetName;
		if(cellValue != null) {
			//create a new copy of a string or other object
			//NB: Elements within an object wont be cloned
			tmp.cellValue = new String(cellValue.toString());
		}
		tmp.column = column;
		tmp.dataType = dataType;
		tmp.isVoid = isVoid;

		return tmp;
	}

	@Override
	public String toString() {
		return "Cell: " + column+ "[Type:"+dataType+", Style:"+cellStyle+" Value: "+cellValue+"]";
	}

	public Cell loadFromXMLNode(Node cell, int rowNumber, String currentSheet) {
		row = rowNumber;
		sheetName = currentSheet;
		Sheet currentSheetObject = Workbook.getInstance().sheets.get(sheetName);
		// The reference must lie within A..IV; otherwise the null returned by getColumnNumber
		// cannot be unboxed into column.
		column = getColumnNumber(convertCellAddressIntoColumn(
				cell.getAttributes().getNamedItem("r").getNodeValue()));
		if(cell.getAttributes().getNamedItem("s") != null) {
			cellStyle = cell.getAttributes().getNamedItem("s").getNodeValue();
		}
		if(cell.getAttributes().getNamedItem("t") != null) {
			dataType = cell.getAttributes().getNamedItem("t").getNodeValue();
		}
		if(cell.getLastChild() != null) {
			// automatically taking the last child's value
			cellValue = cell.getLastChild().getTextContent();
		}

		//shared string handling

		if("s".equals(dataType)) {
			// For type "s", the value is an index into the shared strings. The text is inlined so
			// that writing needs no shared string table. A non-numeric index is only reported, and
			// the cell keeps its raw value and type "s".
			if(cellValue != null) {
			try {
				int strPosition = Integer.parseInt(cellValue.toString());
				// replacing reference into shared strings to inlinesStr
				cellValue = SharedStrings.getString(strPosition);
				dataType="inlineStr";
			} catch (NumberFormatException e) {
				System.err.println("Wrong cellvalue: "+ column);
			}
			}
		}


		// Recognize formula and handle inherently all shared, non shared,
		// r:atrribute etc.
		NodeList cellChilds = cell.getChildNodes();
		int formulaManagementIndex;
		int formulaXMLReferenceIndex;
		String formulaType = null;
		String formulaRangeReference = null;
		formulaXMLReferenceIndex = -1;
		String formulaReference = null;
		for(int i=0; i < cellChilds.getLength(); i++) {
			if("f".equals(cellChilds.item(i).getLocalName())) {
				//handling formula
				Node formulaNode = cellChilds.item(i);
				if(formulaNode.getAttributes().getNamedItem("t") != null)
				{ formulaType = formulaNode.getAttributes().getNamedItem("t").getNodeValue(); }
				if(formulaNode.getAttributes().getNamedItem("ref") != null)
				{ formulaRangeReference = formulaNode.getAttributes().getNamedItem("ref").getNodeValue(); }
				if(formulaNode.getAttributes().getNamedItem("si") != null)
				{ formulaXMLReferenceIndex = Integer.parseInt(formulaNode.getAttributes().getNamedItem("si").getNodeValue()); }

				formulaReference = formulaNode.getTextContent();

				// Taken before adding, so SHARED + size is unique within this sheet.
				formulaManagementIndex = currentSheetObject.formulas.size();

				if("shared".equals(formulaType)){
					// we have a shared formula
					// if there is a reference to a formula, this is the first
					// cell, if not we have a first cell already and use the
					// corresponding formula

					if(formulaReference == null || "".equals(formulaReference)) {
						//we have a reference but no formula
						Formula refformula;
						// Relies on the base cell with the same si having been loaded earlier in
						// this sheet.
						refformula = FormulaManager.getFormula(formulaXMLReferenceIndex,currentSheetObject.sheetName);
						if(refformula.row == row){
							//same row as the base formula: register a horizontally shifted copy
							formulaManagementIndex = SHARED + formulaManagementIndex;
							formulaIndex = formulaManagementIndex;
							Formula tmpFormula;
							currentSheetObject.formulas.addElement(
									tmpFormula = new Formula(
											formulaManagementIndex,
											null,
											refformula.formula,
											false,
											row, column, sheetName
											));

							// For example, base at column 3 and this cell at column 5: the copy is
							// shifted right by 2.
							tmpFormula.shiftHorizontal(column - refformula.column);
						} else {
							// another row: register a copy of its own too, its ranges moved from the
							// base cell to this one, so that copies of this cell start from them
							formulaManagementIndex = SHARED + formulaManagementIndex;
							formulaIndex = formulaManagementIndex;
							Formula tmpFormula;
							currentSheetObject.formulas.addElement(
									tmpFormula = new Formula(formulaManagementIndex, null, refformula.formula, false, row, column, sheetName));
							cloneRanges(refformula.ranges);
							shiftRanges(row - refformula.row, column - refformula.column);
							tmpFormula.ranges = formulaRanges;
						}

					} else {
						currentSheetObject.formulas.addElement(
								new Formula(
										formulaXMLReferenceIndex, // si
										formulaRangeReference, // ref
										formulaReference,
										true,
										row, column, sheetName
										));
						formulaManagementIndex = formulaXMLReferenceIndex;
						formulaIndex = formulaManagementIndex;
					}
				} else {
					// we have a non shared formula
					formulaManagementIndex = SHARED + formulaManagementIndex;
					formulaIndex = formulaManagementIndex;
					currentSheetObject.formulas.addElement(new Formula(formulaManagementIndex, null, formulaReference, false, row, column,sheetName));
				}

				//this is needed to get the formula from the corresponding formula class
				Formula tmpFormula;
				tmpFormula = FormulaManager.getFormula(formulaManagementIndex, currentSheet);
				cloneRanges(tmpFormula.ranges);
				// Moves relative references by this cell's offset from the formula's anchor cell.
				// Every formula taken above is anchored at this cell, so the offset is 0.
				shiftRanges(row - tmpFormula.row,column - tmpFormula.column);

			}
		}
		return this;
	}

	/**
	 * Returns an Cell XML Node
	 * @param doc Workbooks Document Object Model Tree
	 * @param row row number used in the cell reference
	 * @return Cell XML Node and Child Content
	 */
	public org.w3c.dom.Element createXMLNode(org.w3c.dom.Document doc, String row) {
		org.w3c.dom.Element mycell = doc.createElement("c");

		String cellName = getColumnName(column);
		// Columns outside 1..256 end the process.
		if(cellName == null) {
			System.err.println("Column number is higher than 256!");
			System.err.println("Cell row: " + this.row + ", column: "+ column);
			System.exit(-1);
		}

		mycell.setAttribute("r", getColumnName(column) + row);
		if(cellStyle != null ) {
			mycell.setAttribute("s", cellStyle);
		}
		if(! isVoid) {
			if(formulaIndex == -1) {
				if(cellValue != null && ! "inlineStr".equals(dataType)) {

					// compute datatyp from recognition of literals
					try {
						// Any type other than inlineStr is recomputed here, so a given t value is
						// replaced by number or inlineStr. A value too large for int falls through
						// to the double test.
						Integer.parseInt(cellValue.toString());
						dataType = null;
					} catch (NumberFormatException e1)
					{

						// test on float type
						try {
							Double.valueOf(cellValue.toString());

							// excel accepts plain decimal numbers only, not Java's forms such as x.d, x.f,
							// NaN or Infinity
							if(!cellValue.toString().trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")){
								dataType = "inlineStr";
							}else {
								dataType = null;
							}

						} catch (NumberFormatException e2){


							dataType = "inlineStr";
						}

					}

				}

				if(dataType != null) {
					mycell.setAttribute("t", dataType);
				}
				if(cellValue != null) {
					if("inlineStr".equals(dataType)) {
						//inline strings treatment without shared strings
						org.w3c.dom.Element is = doc.createElement("is");
						org.w3c.dom.Element t = doc.createElement("t");
						if(cellValue.toString().length() > MAX_CELL_LENGTH) {
							System.err.println("Cell length is higher than "+ MAX_CELL_LENGTH +"!");
							System.err.println("Cell row: " + this.row + ", column: "+ column);

							System.exit(-1);
						}

						t.setTextContent(cellValue.toString());
						is.appendChild(t);
						mycell.appendChild(is);
					} else {
						org.w3c.dom.Element v = doc.createElement("v");
						v.setTextContent(cellValue.toString());
						mycell.appendChild(v);
					}
				}
			} else {
				// A formula cell is written with its formula only; no t attribute and no cached
				// value.
				String form = FormulaManager.getExpandedFormula(
						FormulaManager.getFsepFormula(
						FormulaManager.getUnionFormula(
						FormulaManager.getNIDFormula(
						FormulaManager.getWritableFormula(
										FormulaManager.getFormula(
										formulaIndex, sheetName), formulaRanges, sheetName
										)))));

				// Only reported; the formula is still written in full.
				if(form.length() > 255) {
					System.err.println(form);
					System.err.println("Formula length is more than 255 character! Formula might be truncated!");
				}

				org.w3c.dom.Element f = doc.createElement("f");
				f.setTextContent(form);
				mycell.appendChild(f);
			}
		}


		// Adds the merge reference as a side effect of writing, so each call adds it again. For
		// example, column 2, row 3, width 3, height 2 gives "B3:D4". This uses the cell's own row,
		// not the row parameter.
		if(mergeHeight > 0 || mergeWidth > 0) {
			String mergeCell =
					getColumnName(column) + this.row +
					":" + getColumnName(column + mergeWidth - 1) +
					(this.row + mergeHeight - 1);

			Workbook.getInstance().sheets.get(sheetName).mergeCells.addElement(mergeCell);
		}

		return mycell;
	}

	/**
	 * For example, "AA" gives 27. Names outside A..IV give null.
	 */
	public static Integer getColumnNumber(String columnReference) {
		if(columnLookupTable.containsKey(columnReference)) {
			return columnLookupTable.get(columnReference);
		}
		System.err.println("Column number is higher than 256!");
		return null;
	}
	public static String getColumnName(Integer columnNumber) {
		return columnReverseLookupTable.get(columnNumber);
	}
	/**
	 * Keeps only the letters A-Z, so "$B$12" gives "B". Lowercase letters are dropped.
	 */
	public static String convertCellAddressIntoColumn(String tmpVal) {
		String result="";
		for(int i=0; i< tmpVal.length(); i++) {
			if( ((tmpVal.charAt(i) >= 'A') &&  (tmpVal.charAt(i) <= 'Z')) ) {
				result += tmpVal.charAt(i) ;
			}
		}
		return result;
	}


	/**
	 * $-fixed coordinates do not move, and neither does the unbounded axis of a whole-row or
	 * whole-column range.
	 */
	public void shiftRanges(int vertikal,int horizontal) {
		for (int i = 0; i < formulaRanges.size(); i++) {
			Range tmpRange = formulaRanges.elementAt(i);
			if(!tmpRange.leftUpperRowDollar && !tmpRange.wholeColumn) tmpRange.top+=vertikal;
			if(!tmpRange.leftUpperColDollar && !tmpRange.wholeRow) tmpRange.left+=horizontal;
		}
	}

	public void cloneRanges(Vector<Range> ranges) {
		formulaRanges = new Vector<Range>();
		for (int i = 0; i < ranges.size(); i++) {
			formulaRanges.addElement(ranges.elementAt(i).clone());
		}
	}

	/**
	 * Adjusts the ranges that refer to sheet "range" after rows or columns are inserted or removed
	 * at (row, column). A vShift or hShift of -1 means no limit; otherwise a range moves only if
	 * it ends inside row..row+vShift-1. A range that starts before the point and covers it grows
	 * instead. For example, inserting 2 rows at row 5 moves top 7 to 9 and grows rows 3..6 to a
	 * height of 6.
	 */
	public void refreshRange(String range, int row, int column, int vShift, int hShift, int vertikal, int horizontal) {
		if(formulaIndex == -1) return;
		for (int i = 0; i < formulaRanges.size(); i++) {
			Range tmpRange = formulaRanges.elementAt(i);

			int right = tmpRange.left + tmpRange.width-1;
			int bottom = tmpRange.top + tmpRange.height-1;
			if(range.equals(tmpRange.sheetName))
			// Can Refer to an outside source too !!!
			{
				if(tmpRange.singleCell){
					if(tmpRange.top >=row && (vShift==-1 || row+vShift -1 >= bottom)
							&& tmpRange.left >= column && (hShift==-1 || column+hShift -1 >= right)
							) {
						// has to be shifted
						if(!tmpRange.leftUpperRowDollar) tmpRange.top+=vertikal;
						if(!tmpRange.leftUpperColDollar) tmpRange.left+=horizontal;
					}

				} else
			 	if(tmpRange.wholeColumn) {
			 		if(horizontal != 0) {
				 		if(tmpRange.left >= column && (hShift==-1 || column+hShift -1 >= right) && !tmpRange.leftUpperColDollar) {
								tmpRange.left+=horizontal;
						} else if(tmpRange.left < column && right >= column && !tmpRange.leftUpperColDollar) {
							tmpRange.width+=horizontal;
						}
			 		}
				} else
				if(tmpRange.wholeRow) {
					if(vertikal != 0) {
						if(tmpRange.top >= row && (vShift==-1 || row+vShift -1 >= bottom) && !tmpRange.leftUpperRowDollar) {
							tmpRange.top+=vertikal;
						} else if (tmpRange.top < row && bottom >= row && !tmpRange.leftUpperRowDollar) {
							tmpRange.height+=vertikal;
						}
					}
				} else {


					if(tmpRange.top >=row && (vShift==-1 || row+vShift -1 >= bottom) && !tmpRange.leftUpperRowDollar) tmpRange.top+=vertikal;
					else if(tmpRange.top <  row && bottom >= row && !tmpRange.leftUpperRowDollar) {
							tmpRange.height+=vertikal;
					}

					if(tmpRange.left >=column && (hShift==-1 || column+hShift -1 >= right) && !tmpRange.leftUpperColDollar) tmpRange.left+=horizontal;
					else if(tmpRange.left < column && right >= column && !tmpRange.leftUpperColDollar) {
						tmpRange.width+=horizontal;
					}
				}
			}
		}
	}

	/**
	 * Returns the width of the first range whose upper-left cell is (row, col), or 0 if there is
	 * none.
	 */
	public static int getMergeWidth(int row, int col, Vector<Range> ranges) {
		int i;
		for (i = 0; i < ranges.size(); i++) {
			if (ranges.elementAt(i).isLeftUpper(row, col)) {
				return ranges.elementAt(i).width;
			}
		}
		return 0;
	}

	/**
	 * Returns the height of the first range whose upper-left cell is (row, col), or 0 if there is
	 * none.
	 */
	public static int getMergeHeight(int row, int col, Vector<Range> ranges) {
		int i;
		for (i = 0; i < ranges.size(); i++) {
			if (ranges.elementAt(i).isLeftUpper(row, col)) {
				return ranges.elementAt(i).height;
			}
		}
		return 0;
	}

}
