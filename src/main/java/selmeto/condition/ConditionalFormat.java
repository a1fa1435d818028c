/*
 * Groups the conditions that apply to one cell range. clone copies the range, the relTop/relLeft
 * offsets and every Condition, so a copy can be shifted on its own, and shiftFormulas passes a row
 * and column step on to each condition.
 */
package selmeto.condition;

import selmeto.excel.Range;

import java.util.Vector;

public class ConditionalFormat {

    public Range range;

    public Vector<Condition> conditions = new Vector<Condition>();

    public int relTop = 0;
    public int relLeft = 0;

    public ConditionalFormat(Range _range) {
        range = _range;
    }

    public void addCondition(Condition _cond) {
        conditions.addElement(_cond);
    }

    @Override
    public ConditionalFormat clone() {
        // The range and each condition are cloned rather than shared, so that shifting the copy
        // leaves this format unchanged.
        ConditionalFormat cf = new ConditionalFormat(range.clone());
        cf.relLeft = relLeft;
        cf.relTop = relTop;
        cf.cloneConditions(conditions);
        return cf;
    }

    private void cloneConditions(Vector<Condition> _conditions) {
        // Replaces the copy's list outright with clones of the source conditions, kept in the same
        // order.
        conditions = new Vector<Condition>();
        for (int i = 0; i < _conditions.size(); i++) {
            Condition cr = _conditions.elementAt(i).clone();
            conditions.addElement(cr);
        }
    }

    /**
     * Applies the same row and column step to the formula ranges of every condition, as shown in
     * Condition.shiftRanges.
     */
    public void shiftFormulas(int row, int col) {
        for (int i = 0; i < conditions.size(); i++) {
            conditions.elementAt(i).shiftRanges(row, col);
        }
    }

}
