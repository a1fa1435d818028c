package selmeto.excel;

import selmeto.formula.FormulaManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Range {

	/**
	 * The matchers are built once against an empty string and re-pointed at each address with
	 * reset(), so getColumn and getRow share them.
	 */
	private static Pattern colPattern 		= Pattern.compile("[A-Z]+");
	private static Pattern rowPattern 		= Pattern.compile("[0-9]+");
	private static Matcher colMatcher		= colPattern.matcher("");
	private static Matcher rowMatcher		= rowPattern.matcher("");

	/**
	 * Address of cell placed in left upper range
	 */
	public String 	leftUpperCellAddr;
	
	/**
	 * Address of cell placed in right lower range
	 */
	public String	rightLowerCellAddr;
	
	/**
	 * Name of sheet in which range is defined. 
	 * It may be null if sheet isn't defined
	 */
	public String 	sheetName;
	
	/**
	 * Indicates if range is a single cell
	 */
	public boolean 	singleCell;
	
	/**
	 * Contains column number in which range starts
	 * If value of left is 0 it means that range is for whole rows
	 */
	public Integer 	left;
	
	/**
	 * Contains row number in which range starts
	 * If value of top is 0 it means that range is for whole columns
	 */
	public Integer 	top;
	
	/**
	 * Indicates if range starts with $ sign for column letter:
	 *  $D7
	 */
	public boolean leftUpperColDollar 	= false;

	/**
	 * Indicates if range starts with $ sign for row number:
	 *  D$7 or $D$7 
	 */
	public boolean leftUpperRowDollar 	= false;

	/**
	 * Indicates if range ends with $ sign for column letter:
	 *  $K7
	 */
	public boolean rightLowerColDollar 	= false;

	/**
	 * Indicates if range ends with $ sign for row number:
	 *  K$7 or $K$7 
	 */
	public boolean rightLowerRowDollar 	= false;

	/**
	 * Indicates if range is for whole row, f.ex. 2:2
	 */
	public boolean 	wholeRow 			= false;

	/**
	 * Indicates if range is for whole column, f.ex. F
	 */
	public boolean 	wholeColumn 		= false;

	/**
	 * Contains height i.e. last row of range - top of range + 1.
	 */
	public int 		height				= 0;

	/**
	 * Contains width i.e. last column of range - left of range + 1.
	 */
	public int 		width				= 0;

	/**
	 * This static function returns integer value that corresponds to column name. <p>
	 * For example passing "A" will return 1
	 * 
	 */
	public static Integer getColumn(String address){
		// Takes the first run of capital letters, so "$D$7" gives "D" and lower-case letters never
		// match. An address with no letters, such as "2", gives 0, which decodeRangeExpr reads as
		// a whole-row reference.
		colMatcher.reset(address);
		if (colMatcher.find()) {
			return Cell.getColumnNumber(colMatcher.group());
		}
		return 0;
	}

	/**
	 * This static function returns integer value that corresponds to row number. <p>
	 * For example passing "A2" will return 2
	 * 
	 */
	public static Integer getRow(String address){
		// Takes the first run of digits, so "$D$7" gives 7. An address with no digits, such as
		// "C", gives 0, which marks a whole column. A digit run too long for an int makes parseInt
		// throw.
		rowMatcher.reset(address);
		if (rowMatcher.find()) {
			return Integer.parseInt(rowMatcher.group());
		}
		return 0;
	}
	
	public static Range decodeRangeExpr (String strRange) {
		// A #REF marker in any letter case ends the whole process with status -1. This check comes
		// before the null test, which is why it guards against null itself.
		if (strRange != null && strRange.toUpperCase().contains("#REF")) {
			System.err.println("Invalid range expression: " + strRange);
			System.exit(-1);
		}
		if (strRange == null) return null;
		Range r = new Range();
		
		// Only the text before the first "!" is taken as the sheet. A quoted name loses its first
		// and last character, so "'My Sheet'!A1" gives "My Sheet". getSheetName adds the quotes
		// back only when the name holds a space.
		if (strRange.contains("!")) {
			r.sheetName = strRange.split("!")[0];
			if (r.sheetName.startsWith("'")) {	// we have quoted sheetName
				r.sheetName = r.sheetName.substring(1, r.sheetName.length() - 1);
			}
			strRange = strRange.split("!")[1];
		}

		if (strRange.contains(":")) {
			r.leftUpperCellAddr = strRange.split(":")[0];
			r.rightLowerCellAddr = strRange.split(":")[1];
		} else {
			r.leftUpperCellAddr = strRange;
			r.rightLowerCellAddr = strRange;	// we will also get properly formulas like =Formula(Sheet1!D$9)
		}

		// A leading "$" marks the column as absolute, and any later "$" marks the row: "$D$7" sets
		// both flags, "D$7" sets only the row flag.
		if (r.leftUpperCellAddr.startsWith("$")) {
			r.leftUpperColDollar = true;
			if (r.leftUpperCellAddr.substring(1).contains("$")) {
				r.leftUpperRowDollar = true;
			}
		} else if (r.leftUpperCellAddr.contains("$")) {
			r.leftUpperRowDollar = true;
		}
		
		if (r.rightLowerCellAddr.startsWith("$")) {
			r.rightLowerColDollar = true;
			if (r.rightLowerCellAddr.substring(1).contains("$")) {
				r.rightLowerRowDollar = true;
			}
		} else if (r.rightLowerCellAddr.contains("$")) {
			r.rightLowerRowDollar = true;
		}
		
		// For "B3:D7", left = 2, top = 3, width = 4 - 2 + 1 = 3 and height = 7 - 3 + 1 = 5. For
		// "2:4" both columns are 0, so width = 1.
		r.left 			= getColumn(r.leftUpperCellAddr);
		r.top 			= getRow(r.leftUpperCellAddr);
		r.width			= getColumn(r.rightLowerCellAddr) - r.left + 1;
		r.height		= getRow(r.rightLowerCellAddr) - r.top + 1;

		if (r.left == 0) {				// F.E. 2:2
			r.wholeRow = true;			
		}
		if (r.top == 0) {					// F.E. C
			r.wholeColumn = true;
		}
		
		// The left != 0 and top != 0 tests keep a one-row reference such as "2:2", or a one-column
		// one such as "C:C", from counting as a single cell, even though its width and height are
		// both 1.
		if (r.height == 1 && r.width == 1 && r.left != 0 && r.top != 0) {
			r.singleCell = true;
		} else {
			r.singleCell = false;
		}
		
		return r;
	}

	/**
	 * Every field is copied. Strings and Integers are immutable, so the copy holds no shared
	 * mutable state.
	 */
	public Range clone () {
		Range r = new Range();
		r.height = height;
		r.width = width;
		r.top = top;
		r.left = left;
		r.leftUpperCellAddr = leftUpperCellAddr;
		r.rightLowerCellAddr = rightLowerCellAddr;
		r.sheetName = sheetName;
		r.leftUpperColDollar = leftUpperColDollar;
		r.leftUpperRowDollar = leftUpperRowDollar;
		r.rightLowerColDollar = rightLowerColDollar;
		r.rightLowerRowDollar = rightLowerRowDollar;
		r.singleCell = singleCell;
		r.wholeColumn = wholeColumn;
		r.wholeRow = wholeRow;
		return r;
	}

	public String toString() {
		String s = "Range:  [";
		s += FormulaManager.getReference(this, sheetName, false);
		return s + "]";
	}

	/**
	 * This function tests if cell defined be row and column parameters is inside this range. 
	 * It works properly if range is single cell or whole row or whole column.
	 * @return 	True or False
	 */
	public boolean isElement(int row, int column) {
		// Both bounds are inclusive, and the last column is left + width - 1. A whole column
		// ignores the row and a whole row ignores the column.
		if (wholeColumn) {
			if (column >= left && column <= left + width - 1) return true;
		} else if (wholeRow) {
			if (row >= top && row <= top + height - 1) return true;
		} else {
			if (column >= left && column <= left + width - 1 
					 		   && row >= top && row <= top + height - 1) return true;
		}
		return false;
	}

	public boolean isLeftUpper(int row, int column) {
		if (column == left && row == top) return true;
		return false;
	}

	public boolean isRightLower(int row, int column) {
		if (column == left + width - 1 && row == top + height - 1) return true;
		return false;
	}

	/**
	 * Tests if other is inner of this range. For example <br>
	 * A1:B10 is inner of A1:C10 <br>
	 */
	public boolean isInner(Range other) {
		// Sheets are compared only when both names are set, so a range without a sheet matches any
		// sheet. A whole row never contains a whole column, and a whole column never contains a
		// whole row.
		if (sheetName != null && other.sheetName != null) {
			if (sheetName.equals(other.sheetName) ==  false) return false;		
		}

		if (wholeColumn && (other.wholeRow == false)) {
			if (other.left >= left && other.left + other.width - 1 <= left + width - 1) return true;
		} else if (wholeRow && (other.wholeColumn == false)) {
			if (other.top >= top && other.top + other.height - 1 <= top + height - 1) return true;
		} else {
			if ((other.wholeRow == false) && (other.wholeColumn == false)) {
				if (other.left >= left && other.left + other.width - 1 <= left + width - 1
									   && other.top >= top && other.top + other.height - 1 <= top + height - 1) return true;
			}
		}
		return false;
	}

	/**
	 * Collapses the range to its top-left cell and keeps the dollar flags. A zero index becomes 1,
	 * so "2:2" becomes A2 and "C" becomes C1.
	 */
	public void setToLeftUpperCell() {
		singleCell = true;
		height = 1;
		width = 1;
		wholeColumn = wholeRow = false;
		if (left == 0) left = 1;
		if (top == 0) top = 1;
	}

	public String getReference() {
		String sheet = "";
		if (sheetName != null) sheet += getSheetName() + "!";
		// left == 0 is tested before top == 0, so a range with both indices 0 is written as a row.
		if (left == 0) {	// whole row: 2:2
			if (leftUpperRowDollar) sheet += "$";
			sheet += top;
		} else if (top == 0) {	// whole column: A
			if (leftUpperColDollar) sheet += "$";
			sheet += Cell.getColumnName(left);
		} else {			// normal cell range: B3 or B3:C4
			if (leftUpperColDollar) sheet += "$";
			sheet += Cell.getColumnName(left);
			if (leftUpperRowDollar) sheet += "$";
			sheet += top;
		}
		if (singleCell == false) {
			sheet += ":";
			if (left == 0) {	// whole row: 2:2
				if (rightLowerRowDollar) sheet += "$";
				sheet += top + height - 1;
			} else if (top == 0) {	// whole column: A
				if (rightLowerColDollar) sheet += "$";
				sheet += Cell.getColumnName(left + width - 1);
			} else {			// normal cell range: B3 or B3:C4
				if (rightLowerColDollar) sheet += "$";
				sheet += Cell.getColumnName(left + width - 1);
				if (rightLowerRowDollar) sheet += "$";
				sheet += top + height - 1; 
			}
		}
		return sheet;
	}


	/**
	 * Returns name of sheet but if it contains " " it is 
	 * quoted with '' like: 'My Sheet'
	 */
	public String getSheetName() {
		// sheetName must be non-null here; getReference checks it before calling.
		if (sheetName.contains(" ")) return "'" + sheetName + "'";
		return sheetName;
	}

}
