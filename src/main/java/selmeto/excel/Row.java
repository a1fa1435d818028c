/*
 * Holds one worksheet row: the row element's attributes are kept as raw strings and its cells sit
 * in a TreeMap keyed by column number, so they always come out in column order. loadFromXMLNode
 * builds a row from a row element, and createXMLNode writes one back with only the non-null
 * attributes and an outlineLevel above 0. insertCell, clone and setRowNum keep each Cell's own row
 * and column fields in step with its map key and the row number. The empty flag, set by empty(),
 * lets clone and setRowNum skip the cell map.
 */
package selmeto.excel;

import selmeto.formula.FormulaManager;

import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// ======================================================================	implementation of Row
public class Row {
	
	public Integer			rowNum;
	public Integer			outLineLevel		= 0;
	public String 			rowSpan;
	public boolean			empty				= false;
	public String			sheetName			= null;

	// row attributes
	public String customFormat = null;
	public String ht = null;
	public String thickBot = null;
	public String rowStyle = null;			// attribute named "s" in xml
	public String customHeight = null;
	public String hidden = null;
	public String ph = null;
	public String thickTop = null; 

	TreeMap<Integer, Cell>	cells = new TreeMap<Integer, Cell>();
	
	private Row() {
	}

	public Row(final Integer rowNum, final int groupLevel) {
		super();
		this.rowNum = rowNum;
		outLineLevel = groupLevel;
	}

	public static Row loadFromXMLNode(Node node, String sheet) {
		Row row = new Row();
		row.sheetName = sheet;
		// The r attribute is required; a row element without it throws NullPointerException here.
		row.rowNum = Integer.parseInt(node.getAttributes().getNamedItem("r").getNodeValue());
		if (node.getAttributes().getNamedItem("outlineLevel") != null) {
			row.outLineLevel = Integer.valueOf(node.getAttributes().getNamedItem("outlineLevel").getNodeValue());
		}
		if (node.getAttributes().getNamedItem("spans") != null) {
			row.rowSpan = node.getAttributes().getNamedItem("spans").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("s") != null) {
			row.rowStyle = node.getAttributes().getNamedItem("s").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("customFormat") != null) {
			row.customFormat = node.getAttributes().getNamedItem("customFormat").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("ht") != null) {
			row.ht = node.getAttributes().getNamedItem("ht").getNodeValue();
		}
		if ( node.getAttributes().getNamedItem("thickBot") != null) {
			row.thickBot = node.getAttributes().getNamedItem("thickBot").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("customHeight") != null) {
			row.customHeight = node.getAttributes().getNamedItem("customHeight").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("hidden") != null) {
			row.hidden = node.getAttributes().getNamedItem("hidden").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("ph") != null) {
			row.ph = node.getAttributes().getNamedItem("ph").getNodeValue();
		}
		if (node.getAttributes().getNamedItem("thickTop") != null) {
			row.thickTop = node.getAttributes().getNamedItem("thickTop").getNodeValue();
		}

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Each child must be an element with an r attribute; a child with the same column as
			// an earlier one replaces it in the map.
			Integer colNum = Cell.getColumnNumber(Cell.convertCellAddressIntoColumn(nl.item(i).getAttributes().getNamedItem("r").getNodeValue()));
			Cell cell = new Cell().loadFromXMLNode(nl.item(i), row.rowNum, sheet);
			row.cells.put(colNum, cell);
		}

		return row;
	}

	public Element createXMLNode (Document doc) {
		Element tn = doc.createElement("row");
		tn.setAttribute("r", rowNum.toString());
		if (rowSpan != null) tn.setAttribute("spans", rowSpan);
		// A level of 0 writes no outlineLevel attribute.
		if (outLineLevel > 0)	tn.setAttribute("outlineLevel", String.valueOf(outLineLevel));
		if (rowStyle != null) tn.setAttribute("s", rowStyle);
		if (ht != null) tn.setAttribute("ht", ht);
		if (customFormat != null) tn.setAttribute("customFormat", customFormat);
		if (thickBot != null) tn.setAttribute("thickBot", thickBot);
		if (customHeight != null) tn.setAttribute("customHeight", customHeight);
		if (hidden != null) tn.setAttribute("hidden", hidden);
		if (ph != null) tn.setAttribute("ph", ph);	
		if (thickTop != null) tn.setAttribute("thickTop", thickTop);
		
		for (Iterator<Integer> iterator = cells.keySet().iterator(); iterator.hasNext();) {
			Integer colN = iterator.next();
			Element tnC = cells.get(colN).createXMLNode(doc, rowNum.toString());
			// Cells whose createXMLNode returns null are left out of the row.
			if (tnC!= null) tn.appendChild(tnC);
			
		}
		return tn;
	}

	/**
	 * With fake set, the cell is simply stored at colNum, replacing any cell there. Otherwise
	 * cells at colNum or beyond move one column right: with cells at 2, 3 and 5, inserting at 3
	 * leaves 2, 4 and 6, then the new cell goes in at 3.
	 */
	public void insertCell(Cell cell, int colNum, boolean fake) { // unless fake, cells from colNum on are shifted right
		if (fake) {
			cells.put(colNum, cell);	
		} else {
			// A new map is filled because putting shifted keys into cells while iterating it would
			// change the map under its own iterator.
			TreeMap<Integer, Cell> tmpCells = new TreeMap<Integer, Cell>();
			for (Iterator<Integer> iterator = cells.keySet().iterator(); iterator.hasNext();) {
				Integer cellNum = iterator.next();
				if (cellNum.intValue() >= colNum){
					Cell cC = cells.get(cellNum);
					tmpCells.put(cellNum.intValue() + 1, cC);
					cC.column++;
				} else {
					tmpCells.put(cellNum, cells.get(cellNum));
				}
			}
			cells = tmpCells;
		}
		// The inserted cell's own row and column are overwritten to match where it is stored.
		cell.column = colNum;
		cell.row = rowNum;
		cells.put(colNum, cell);
	}

	
	public Cell getCellByIndex (Integer index) {
		return cells.get(index);
	}

	public Cell getCellByIndex (String index) {
		return cells.get(Integer.valueOf(index));
	}

	@Override
	public Row clone() {
		Row r = new Row (rowNum, outLineLevel);
		r.thickBot = thickBot;
		r.customFormat = customFormat;
		r.ht = ht;
		r.rowStyle = rowStyle;
		r.thickTop = thickTop;
		r.customHeight = customHeight;
		r.ph = ph;
		r.hidden = hidden;
		r.sheetName = sheetName;

		// An emptied row gives a copy with attributes but no cells.
		if (empty) return r;	// fast clone
		
		for (Iterator<Integer> iterator = cells.keySet().iterator(); iterator.hasNext();) {
			Integer iCellNum = iterator.next();
			Cell cell = cells.get(iCellNum);
			Cell cloned = Cell.getEmptyCell(cell);
			cloned.cellValue = cell.cellValue;
			cloned.row = r.rowNum;
			// A formula cell has its references shifted by the distance from the formula's
			// recorded row to this row, passed as rows with 0 columns: recorded at row 4 and
			// copied in row 7, they move by 3.
			if (cloned.formulaIndex != -1) { 
				cloned.shiftRanges(r.rowNum - FormulaManager.getFormula(cell.formulaIndex, cell.sheetName).row, 0);
			}
			r.cells.put(iCellNum, cloned);
		}
		return r;
	}

	public void setRowNum(int newRownumber) {
		rowNum = newRownumber;
		// Only the row fields of cells change; formula references are not shifted here.
		if (empty) return;
		for (Iterator<Integer> iterator = cells.keySet().iterator(); iterator.hasNext();) {
			Integer iCellNum = iterator.next();
			cells.get(iCellNum).row = newRownumber;
		}
	}
	
	public String toString() {
		String s = rowNum + ": [";
		for (Iterator<Integer> iterator = cells.keySet().iterator(); iterator.hasNext();) {
			Integer out = iterator.next();
			s += "(" + out + ")";
			s += (cells.get(out).cellValue==null ? " " : cells.get(out).cellValue);
		}
		return s + "]";
	}

	/**
	 * The array positions are fixed: 0 customFormat, 1 customHeight, 2 ht, 3 ph, 4 thickBot, 5
	 * thickTop, 6 s, 7 hidden; fewer than eight entries throw ArrayIndexOutOfBoundsException.
	 */
	public void setRowStyles(String[] rowStyles) {
		customFormat = rowStyles[0];
		customHeight = rowStyles[1];
		ht = rowStyles[2];
		ph = rowStyles[3];
		thickBot = rowStyles[4];
		thickTop = rowStyles[5];
		rowStyle = rowStyles[6];
		hidden = rowStyles[7];
	}

	/**
	 * After this, createXMLNode still writes the row element and its attributes, just with no
	 * cells.
	 */
	public void empty() {
		empty = true;
		cells.clear();
	}


}
