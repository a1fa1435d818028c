package selmeto.formula;

import selmeto.excel.Cell;
import selmeto.excel.NamedRange;
import selmeto.excel.Range;
import selmeto.excel.Sheet;
import selmeto.excel.Workbook;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes and enoces formulas.
 */
public class FormulaManager {
	/**
	 * These matchers are shared static state reset by each method, so calls must not overlap
	 * across threads.
	 */
	private static Pattern PIPE_PATTERN = Pattern.compile("[|]");

	private static Matcher pipeMatcher = PIPE_PATTERN.matcher("");

	private static Pattern RANGE_PATTERN = Pattern
			.compile("([\\w]+[!])?(([$0-9A-Z]+:[$0-9A-Z]+)|([$]?[A-Z]{1,3}[$]?[0-9]+))");

	private static Matcher rangeMatcher = RANGE_PATTERN.matcher("");

	private static Pattern UNION_PATTERN = Pattern
			.compile("(_bpl|_BPL)([\\w]|[.])+(_union|_UNION)([\\w]|[.])*");

	private static Matcher unionMatcher = UNION_PATTERN.matcher("");

	private static Pattern FSEP_PATTERN = Pattern
			.compile("(_bpl|_BPL)([\\w]|[.])+(_fsep|_FSEP)([\\w]|[.])*");

	private static Matcher fsepMatcher = FSEP_PATTERN.matcher("");

	private static Pattern BPL_PATTERN = Pattern
			.compile("(_bpl|_BPL)([\\w]|[.])+");

	private static Matcher bplMatcher = BPL_PATTERN.matcher("");

	private static Pattern NID_PATTERN = Pattern
			.compile("(_bplnid|_BPLNID)([\\w]|[.])+");

	private static Matcher nidMatcher = NID_PATTERN.matcher("");

	/**
	 * Gets a shared formula by ID.
	 * 
	 * @param id
	 *            Id of a shared formula.
	 * @param sheetName
	 *            Name of the sheet of a shared formula.
	 * @return Shared formula.
	 */
	public static Formula getFormula(int id, String sheetName) {
		Sheet sheet = Workbook.getInstance().sheets.get(sheetName);

		for (int i = 0; i < sheet.formulas.size(); i++) {
			Formula f = sheet.formulas.elementAt(i);

			// Returns the first formula with this id, or null if none. The sheet must exist in the
			// workbook.
			if (f.si == id)
				return f;
		}

		return null;
	}

	/**
	 * Creates a signed formula. Every reference in the formula is
	 * replaced by |.
	 * 
	 * @param f
	 *            Not signed formula with all the references.
	 * @return Signed formula.
	 */
	public static String getSignedFormula(String f) {
		String res = f;
		rangeMatcher.reset(res);

		// The matcher is reset after each replacement because the string changed; | itself never
		// matches RANGE_PATTERN, so the loop ends. For example, SUM(A1:B2)+C3 becomes SUM(|)+|.
		while (rangeMatcher.find()) {
			String newFString = res.substring(0, rangeMatcher.start()) + "|";

			if (res.length() > rangeMatcher.end()) {
				newFString += res.substring(rangeMatcher.end());
			}

			res = newFString;
			rangeMatcher.reset(res);
		}

		return res;
	}

	/**
	 * Gets a writable formula from shifted references.
	 * 
	 * @param f
	 *            Formula whose signed form is used.
	 * @param ranges
	 *            Ranges to be inserted.
	 * @param sheetName
	 *            Name of the sheet where formula belongs to.
	 * @return Formula with references.
	 */
	public static String getWritableFormula(Formula f, Vector<Range> ranges,
			String sheetName) {
		return getWritableFormula(f.emptyFormula, ranges, sheetName);
	}

	/**
	 * Gets a writable formula from shifted references.
	 * 
	 * @param form
	 *            Empty signed formula.
	 * @param ranges
	 *            Ranges to be inserted.
	 * @param sheetName
	 *            Name of the sheet where formula belongs to.
	 * @return Formula with references.
	 */
	public static String getWritableFormula(String form, Vector<Range> ranges,
			String sheetName) {
		String res = form;

		pipeMatcher.reset(res);

		// Each pass fills the leftmost remaining | with ranges[i]. Extra ranges are ignored once
		// no | is left, and surplus | signs stay in the result.
		for (int i = 0; i < ranges.size(); i++) {
			if (!pipeMatcher.find())
				break;

			String newFReference = res.substring(0, pipeMatcher.start())
					+ getReference(ranges.elementAt(i), sheetName, false);

			if (res.length() > pipeMatcher.end()) {
				newFReference += res.substring(pipeMatcher.end());
			}

			res = newFReference;
			pipeMatcher.reset(res);
		}

		return res;
	}

	/**
	 * Creates a vector of ranges that a formula references to.
	 * 
	 * @param f
	 *            Formula to be parsed.
	 * @param sheetName
	 *            Name of the sheet where a formula is located.
	 * @return Referenced ranges by a formula.
	 */
	public static Vector<Range> getReferences(String f, String sheetName) {
		rangeMatcher.reset(f);
		Vector<Range> res = new Vector<Range>();

		// References without a sheet prefix take the formula's own sheet, so getReference later
		// omits the prefix for them.
		for (int i = 0; rangeMatcher.find(i); i = rangeMatcher.end()) {
			Range rh = Range.decodeRangeExpr(rangeMatcher.group());
			if (rh.sheetName == null) {
				rh.sheetName = sheetName;
			}
			res.addElement(rh);
		}

		return res;
	}

	/**
	 * Gets the textual reference of a range.
	 * 
	 * @param comp
	 *            Reference object.
	 * @param sheetName
	 *            Name of the sheet where formula belongs to.
	 * @param forceSheetOutput
	 *            Whether the sheet name is always written.
	 * @return Formula's reference.
	 */
	public static String getReference(Range comp, String sheetName,
			boolean forceSheetOutput) {
		String ret = "";

		if ((comp.sheetName != null && !comp.sheetName.equals(sheetName))
				|| forceSheetOutput) {
			ret += comp.sheetName + "!";
		}

		// left == 0 marks a whole-row reference and top == 0 a whole-column one; otherwise both
		// parts are written. For example, left = E, top = 6, width = 2, height = 2 with only the
		// upper row dollar set gives E$6:F7.
		if (comp.left == 0) {
			// ex. 5:5
			if (comp.leftUpperRowDollar)
				ret += "$";
			ret += comp.top;
		} else if (comp.top == 0) {
			// ex. A:A
			if (comp.leftUpperColDollar)
				ret += "$";
			ret += Cell.getColumnName(comp.left);
		} else {
			if (comp.leftUpperColDollar)
				ret += "$";
			ret += Cell.getColumnName(comp.left);

			// case E$6:F7
			if (comp.leftUpperRowDollar)
				ret += "$";

			ret += comp.top;
		}

		if (!comp.singleCell) {
			ret += ":";
			if (comp.left == 0) {
				// ex. 5:5
				if (comp.rightLowerRowDollar)
					ret += "$";
				ret += comp.top + comp.height - 1; // top = 2 and
				// height = 2 give the bottom row 3
			} else if (comp.top == 0) {
				// ex. A:A
				if (comp.rightLowerColDollar)
					ret += "$";
				ret += Cell.getColumnName(comp.left + comp.width
						- 1); // left = A and
				// width = 3 give
				// the right column C
			} else {
				if (comp.rightLowerColDollar)
					ret += "$";

				ret += Cell.getColumnName(comp.left + comp.width
						- 1);

				// case E$6:F7
				if (comp.rightLowerRowDollar)
					ret += "$";

				ret += comp.top + comp.height - 1;
			}
		}

		return ret;
	}

	public static String getNIDFormula(String form) {
		String res = form;

		nidMatcher.reset(res);

		// The scan restarts from the beginning after each substitution, so the inserted text must
		// not itself match the pattern or the loop never ends. The named range must exist in the
		// workbook.
		while (nidMatcher.find()) {
			String rangeName = getRangeName(nidMatcher.group());

			NamedRange nr = Workbook.getInstance().ranges.get(rangeName);

			String nidRanges = nr.getNIDRanges();

			if (nidRanges == null || "".equals(nidRanges)) {
				System.err.println(nr.toString());
				System.err.println("There's no inserted NID-range!");
			}

			res = res.substring(0, nidMatcher.start()) + nidRanges
					+ res.substring(nidMatcher.end());
			nidMatcher.reset(res);
		}

		return res;
	}

	public static String getUnionFormula(String form) {
		String res = form;

		unionMatcher.reset(res);

		while (unionMatcher.find()) {
			String rangeName = getRangeName(unionMatcher.group());

			NamedRange nr = Workbook.getInstance().ranges.get(rangeName);

			String unionRanges = nr.getUnionRanges();

			if (unionRanges == null || "".equals(unionRanges)) {
				System.err.println(nr.toString());

				System.err.println("There's no inserted UNION-range!");
			}

			res = res.substring(0, unionMatcher.start()) + unionRanges
					+ res.substring(unionMatcher.end());
			unionMatcher.reset(res);
		}

		return res;
	}

	public static String getFsepFormula(String form) {
		String res = form;

		fsepMatcher.reset(res);

		while (fsepMatcher.find()) {
			String rangeName = getRangeName(fsepMatcher.group());

			NamedRange nr = Workbook.getInstance().ranges.get(rangeName);

			String fsepRange = nr.getFsepRange();

			if (fsepRange == null || "".equals(fsepRange)) {
				System.err.println(nr.toString());
				System.err.println("There's no inserted FSEP-range!");
			}

			res = res.substring(0, fsepMatcher.start()) + fsepRange
					+ res.substring(fsepMatcher.end());
			fsepMatcher.reset(res);
		}

		return res;
	}

	public static String getExpandedFormula(String form) {
		String res = form;

		bplMatcher.reset(res);

		// BPL_PATTERN matches every _bpl token, including union, fsep and nid ones, so those must
		// be replaced first if they are to get their own expansion.
		while (bplMatcher.find()) {
			String rangeName = getRangeName(bplMatcher.group());

			NamedRange nr = Workbook.getInstance().ranges.get(rangeName);

			String expandedRange = nr.getExpandedRange();

			if (expandedRange == null || "".equals(expandedRange)) {
				System.err.println(nr.toString());
				System.err.println("There's no inserted EXPANDED-range!");
			}

			res = res.substring(0, bplMatcher.start()) + expandedRange
					+ res.substring(bplMatcher.end());
			bplMatcher.reset(res);
		}

		return res;
	}

	public static void setExpanded(Formula f) {
		if (f == null || f.formula == null) {
			return;
		}

		String form = f.formula;

		bplMatcher.reset(form);

		for (int i = 0; bplMatcher.find(i); i = bplMatcher.end()) {
			String nr = bplMatcher.group();
			String rangeName = getRangeName(nr);

			NamedRange or = Workbook.getInstance().ranges.get(rangeName);

			if (or == null) {
				System.err.println("No such EXPANDED namedrange: " + rangeName);
				// A missing range, or a union or fsep reference that does not fit the range's
				// flags, stops the whole process.
				System.exit(-1);
			}

			or.EXPANDED = true;

			NamedRange cellNR = Workbook.getInstance().getCellParentNR(f.row,
					f.column);

			NamedRange orParent = or.parent;

			// The range is registered only when the formula's cell lies in a named range on the
			// same sheet as the referenced range's parent. contains keeps each name listed once.
			if (cellNR != null && orParent != null
					&& cellNR.sheetName.equals(orParent.sheetName)) {
				NamedRange commonParent = Workbook.getInstance().getCommonParent(
						cellNR, orParent);

				// add the referenced range to commonParent local expanded ranges (to
				// expand to excel)

				if (commonParent != null) {
					if (!commonParent.expandingNRs.contains(or
							.getRangeHNameString())) {
						commonParent.expandingNRs.addElement(or
								.getRangeHNameString());
					}
				}
			}

			if (nr.toLowerCase().contains("union")) {
				if (or.FSEP) {
					System.err.println("Wrong reference to " + rangeName + "!");
					System.err
							.println(rangeName
									+ " cannot have FSEP and UNION command in the same time!");
					System.exit(-1);
				} else if (!or.UNION) {
					System.err.println("Wrong reference to " + rangeName + "!");
					System.err
							.println(rangeName
									+ " doesn't have UNION command, but it should have!");
					System.exit(-1);
				}
			}

			if (nr.toLowerCase().contains("fsep")) {
				if (or.UNION) {
					System.err.println("Wrong reference to " + rangeName + "!");
					System.err
							.println(rangeName
									+ " cannot have FSEP and UNION command in the same time!");
					System.exit(-1);
				} else if (!or.FSEP) {
					System.err.println("Wrong reference to " + rangeName + "!");
					System.err
							.println(rangeName
									+ " doesn't have FSEP command, but it should have!");
					System.exit(-1);
				}
			}
		}

	}

	private static String getRangeName(String nr) {
		String[] a = nr.split("[.]");

		int start = 0;
		int end = a.length;

		// end becomes the lowest index above 0 whose part starts with _, and the leading _bpl part
		// is skipped. For example, _BPL.Sales.Region._union gives sales.region.
		for (int i = a.length - 1; i > 0; i--) {
			if (a[i].startsWith("_")) {
				end = i;
			}
		}

		if (nr.toLowerCase().startsWith("_bpl")) {
			start = 1;
		}

		String res = "";

		for (int i = start; i < end; i++) {
			if (i == start) {
				res = a[i];
			} else {
				res += "." + a[i];
			}
		}

		return res.toLowerCase();
	}

	/**
	 * Names are returned in formula order, lower-cased, with duplicates kept.
	 */
	public static Vector<String> getExpandedNRs(String f) {
		Vector<String> res = new Vector<String>();

		bplMatcher.reset(f);

		for (int i = 0; bplMatcher.find(i); i = bplMatcher.end()) {
			String nr = bplMatcher.group();
			String rangeName = getRangeName(nr);
			res.addElement(rangeName);
		}

		return res;
	}
}
