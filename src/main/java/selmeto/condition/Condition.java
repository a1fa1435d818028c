/*
 * Holds one conditional-formatting rule of a sheet cell. The constructor registers each non-empty
 * formula text as a sheet Formula, keeps clones of that formula's ranges under its id, and strips
 * the formula children from the rule node. shiftRanges then moves those cloned ranges when the
 * rule is copied to another position, and clone gives a copy that shares neither the DOM node nor
 * the ranges.
 */
package selmeto.condition;

import selmeto.excel.Cell;
import selmeto.excel.Range;
import selmeto.excel.Sheet;
import selmeto.excel.Workbook;
import selmeto.formula.Formula;
import selmeto.formula.FormulaManager;

import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class Condition {
    /**
     * The rule's DOM node, which no longer has formula children once the constructor finishes.
     */
    public org.w3c.dom.Node cfRule = null;
    /**
     * Maps each registered formula id to cloned ranges, so that shifting one condition leaves the
     * sheet's Formula ranges and other conditions untouched.
     */
    public TreeMap<Integer, Vector<Range>> formulas = new TreeMap<Integer, Vector<Range>>();
    public String sheetName = null;

    public int row;
    public int column;

    public Condition() {

    }

    /**
     * Formula texts that are null or empty are skipped and get no id. A formula must be added to
     * sheet.formulas before FormulaManager.getFormula can find its ranges.
     */
    public Condition(org.w3c.dom.Node _cfRule, int _row, int _col, String _sheetName, Vector<org.w3c.dom.Node> _formulas) {
        sheetName = _sheetName;
        Sheet sheet = Workbook.getInstance().sheets.get(sheetName);
        row = _row;
        column = _col;
        cfRule = _cfRule;
        for (int i = 0; i < _formulas.size(); i++) {
            String st = _formulas.elementAt(i).getTextContent();
            if (st == null || "".equals(st)) {
				continue;
			}
            // Ids start at Cell.CONDITIONAL (5000) plus the sheet's current formula count; for
            // example, 3 existing formulas gives 5003.
            int fi = sheet.formulas.size() + Cell.CONDITIONAL;
            sheet.formulas.addElement(new Formula(fi, null, st, true, _row, _col, _sheetName));
            formulas.put(fi, cloneRanges(FormulaManager.getFormula(fi, sheetName).ranges));
        }
        // The child list is live, so removing a node moves the next one into the same index.
        // Stepping i back keeps that node from being skipped.
        for (int i = 0; i < _cfRule.getChildNodes().getLength(); i++) {
            org.w3c.dom.Node nd = _cfRule.getChildNodes().item(i);
            if ("formula".equals(nd.getNodeName())) {
                nd.getParentNode().removeChild(nd);
                i--;
            }
        }
    }

    /**
     * Shift the relative ranges by the specified row and column steps
     *
     * @param row   the row step
     * @param col   the column step
     */
    public void shiftRanges(int row, int col) {
        // Only the top-left corner moves. Rows shift unless the row is $-absolute or the range is
        // a whole column, and likewise for columns; for example, top 3 shifted by 2 rows becomes
        // 5.
        Set<Integer> keys = formulas.keySet();
        for (Integer key : keys) {
            Vector<Range> ranges = formulas.get(key);
            for (int k = 0; k < ranges.size(); k++) {
                Range r = ranges.elementAt(k);
                // shift ranges
                if (!r.leftUpperRowDollar && !r.wholeColumn) {
					r.top += row;
				}

                if (!r.leftUpperColDollar && !r.wholeRow) {
					r.left += col;
				}
            }
        }
    }

    /**
     * Returns a new vector of Range clones, so that edits to the copies do not reach the source
     * ranges.
     */
    private Vector<Range> cloneRanges(Vector<Range> ranges) {
        Vector<Range> clone = new Vector<Range>();
        for (int i = 0; i < ranges.size(); i++) {
            Range cr = ranges.elementAt(i).clone();
            clone.addElement(cr);
        }
        return clone;
    }

    @Override
    public Condition clone () {
        // Deep-copies the rule node and each formula's range list under the same ids, and carries
        // the sheet name over.
        Condition cond = new Condition();
        cond.cfRule = (org.w3c.dom.Node) cfRule.cloneNode(true);
        cond.sheetName = sheetName;
        Set<Integer> keys = formulas.keySet();
        for (Integer key : keys) {
            Vector<Range> ranges = formulas.get(key);
            cond.formulas.put(key, cloneRanges(ranges));
        }
        return cond;
    }
}
