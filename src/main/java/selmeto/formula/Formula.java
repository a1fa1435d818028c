package selmeto.formula;

import selmeto.excel.Range;

import java.util.Vector;

/**
 * The main class to encode formula. Every reference in a formula is
 * signed as | and every reference is enlisted as a vector of
 * ranges. Signing is done, since references can be represented as a
 * single cell, or a compact range.
 */
public class Formula {
	/**
	 * Formula id. Id is used to track whether a shared formula is
	 * already loaded or not.
	 */
	public int si;

	/**
	 * Formula in a cell.
	 */
	public String formula = null;

	/**
	 * Shared range that the formula belongs to.
	 */
	public String ref = null;

	/**
	 * Ranges the formula references.
	 */
	public Vector<Range> ranges = null;

	/**
	 * Signed formula.
	 */
	public String emptyFormula = null;

	/**
	 * Flag that shows whether a formula is shared or not.
	 */
	public boolean shared;

	/**
	 * Row of a formula.
	 */
	public int row;

	/**
	 * Column of a formula.
	 */
	public int column;

	/**
	 * Sheet name where a formula belongs to.
	 */
	public String sheetName = null;

	/**
	 * Creates a new formula object.
	 * 
	 * @param si
	 *            ID of a formula. It's used to track if a formula is
	 *            already encountered by checking shared ID.
	 * @param ref
	 *            Formula's shared range.
	 * @param f
	 *            Formula text with its references.
	 * @param shared
	 *            Flag whether a formula is shared or not.
	 * @param row
	 *            Row of the cell that has the fromula.
	 * @param column
	 *            Column of the cell that has the fromula.
	 * @param sheetName
	 *            Name of the sheet where the formula is located.
	 */
	public Formula(int si, String ref, String f, boolean shared, int row,
			int column, String sheetName) {
		this.si = si;
		this.formula = f;
		this.ref = ref;
		this.shared = shared;
		this.row = row;
		this.column = column;
		this.sheetName = sheetName;

		// A null or empty formula leaves emptyFormula and ranges null, so shiftHorizontal must
		// only be called on formulas that had text.
		if (f != null && !"".equals(f)) {
			emptyFormula = FormulaManager.getSignedFormula(f);
			// ranges follow the left-to-right order of the | signs in emptyFormula, which is what
			// lets getWritableFormula pair them by index.
			ranges = FormulaManager.getReferences(f, sheetName);
		}
	}

	/**
	 * Shifts horizontally all range references by specified number of
	 * cells.
	 * 
	 * @param cells
	 *            Number of cells to shift.
	 */
	public void shiftHorizontal(int cells) {
		for (int i = 0; i < ranges.size(); i++) {
			Range rh = ranges.elementAt(i);
			// The Range objects are changed in place; removal and reinsertion at the same index
			// keep size and order, so the loop index stays aligned.
			rh.left += cells;

			ranges.removeElementAt(i);
			ranges.insertElementAt(rh, i);
		}
	}
}
