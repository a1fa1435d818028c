/*
 * Represents a named region of a sheet that acts as a repeatable template. The constructor copies
 * the geometry of a plain Range and parses the lower-cased name into command flags and a dotted
 * hierarchical name. initRange snapshots the region's rows, cells and styles. Each later
 * insertRange call opens space for one more copy, moves other named ranges, and clones conditional
 * formats, pictures and diagram positions. Position state (top, left, currentWidth, currentHeight,
 * relTop, relLeft) is shared along the parent/children tree, and insertRange treats a call made
 * while repeatingCounter is zero as leaving the template where it stands.
 */
package selmeto.excel;

import selmeto.condition.ConditionalFormat;
import selmeto.drawings.Anchor;
import selmeto.formula.FormulaManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends Range, so top, left, width, height and singleCell are the inherited geometry. width and
 * height stay the template size, while currentWidth and currentHeight grow as nested copies are
 * inserted.
 */
public class NamedRange extends Range {
	/**
	 * Cached dotted form of hName, built on the first getRangeHNameString call; setRangeName does
	 * not reset it.
	 */
	private String hNameString = null;
	private String rangeName;
	/**
	 * Hierarchical name parts taken from the dotted name, after the command prefix and without a
	 * trailing parameter segment; e.g. "_bplhor.a.b._ismin" gives [a, b].
	 */
	private Vector<String> hName;
	/**
	 * Column format vectors captured by initRange for ranges not starting at column 0, keyed by
	 * column offset from left; the whole-column branch of insertRange passes them to
	 * insertEmptyColumn.
	 */
	public Hashtable<Integer, Vector<String>> colStyles = new Hashtable<Integer, Vector<String>>();
	/**
	 * Eight row attributes per row (format, custom height, height, ph, thick bottom, thick top,
	 * style, hidden), keyed by the row offset y used in initRange.
	 */
	public Hashtable<Integer, String[]> rowStyles = new Hashtable<Integer, String[]>();

	private boolean inserted = false;

	/**
	 * Number of insertRange calls since the last reset; zero means the next call is the first,
	 * which leaves the template in place and only clones conditional formats.
	 */
	public int repeatingCounter = 0;
	/**
	 * Position and current size as [left, top, currentWidth, currentHeight], saved by
	 * setNewPosition just before the range is moved back beside its parent.
	 */
	public int[] lastInserted = new int[4];
	public static int insertCounter = 0;

	/**
	 * Row snapshots keyed by offset from top, each with rowNum set to that offset; the vertical
	 * whole-row branch of insertRange writes them back at top + y.
	 */
	public Hashtable<Integer, Row> rangeRows = new Hashtable<Integer, Row>();
	/**
	 * Captured cells as three-element vectors [row offset, column offset, empty copy of the cell
	 * carrying its value]; getRangeCell and the whole-column insert search them linearly.
	 */
	public Vector<Vector<?>> rangeCells = new Vector<Vector<?>>();
	/**
	 * Areas recorded per occurrence by insertNonInserteds for UNION and FSEP ranges, turned into
	 * reference text by getUnionRanges and getFsepRange.
	 */
	public Vector<Range> unionRanges = new Vector<Range>();
	public Vector<Range> fsepRanges = new Vector<Range>();
	/**
	 * Queue of expanded areas, one per repetition, consumed from the front by getExpandedRange; a
	 * null entry marks a repetition without an area.
	 */
	public Vector<Range> expandedRanges = new Vector<Range>();
	/**
	 * Area accumulated for the current repetition; insertNonInserteds grows it when a new
	 * occurrence touches its right or bottom edge, and clearExpandedRange moves it into the queue.
	 */
	public Range expandedRange = null;
	/**
	 * Names of ranges whose expanded areas are read by formulas inside this range, each recorded
	 * once by addExpandedRanges.
	 */
	public Vector<String> expandingNRs = new Vector<String>();
	/**
	 * How many formula references read each queued expanded area; getExpandedRange restarts
	 * actualCounter from this value after dropping an area.
	 */
	public int expandingNRcounter = 0;
	public int actualCounter = 0;
	public Vector<Range> mergeRanges = new Vector<Range>();
	public Vector<Cell> formulaCellWithoutParent = new Vector<Cell>();
	public Vector<NamedRange> NIDranges = new Vector<NamedRange>();
	/**
	 * Snapshots of this NID range taken at each insertNID call; getNIDRanges turns them into
	 * reference text.
	 */
	public Vector<Range> insertedNIDranges = new Vector<Range>();
	/**
	 * Picture placements as [anchor index, column offset, row offset, width, height], replayed at
	 * the current position on each repeated insertRange call.
	 */
	public Vector<int[]> insertedPics = new Vector<int[]>();
	public Vector<int[]> insertedDiagrams = new Vector<int[]>();
	public Vector<NamedRange> insertedBPLSERRXYranges = new Vector<NamedRange>();
	public Vector<ConditionalFormat> condForms = new Vector<ConditionalFormat>();

	public String bplserRangeName = null;
	public String bplrxyRangeName = null;
	/**
	 * One vector per inserted diagram, started with a null placeholder by insertRange and filled
	 * by insertNID with the growing data area.
	 */
	public Vector<Vector<Range>> BPLRXYSERranges = new Vector<Vector<Range>>();
	/**
	 * Read by insertNID: when set, each NID insertion extends the data area of the range found
	 * under "_bplser." or "_bplrxy." plus this range's dotted hName.
	 */
	public boolean hasBPLSER = false;
	public boolean hasBPLRXY = false;
	public NamedRange BPLRXYSERparent = null;
	
	/**
	 * Command and parameter flags set by setRangeName from the name; ISMAX becomes the default
	 * when no placement mode is named.
	 */
	public boolean BPLHOR = false;
	public boolean BPLVER = false;
	public boolean BPLSNG = false;
	public boolean BPLNID = false;
	public boolean BPLSER = false;
	public boolean BPLRXY = false;
	public boolean CLR = false;
	public boolean NOCLR = false;
	public boolean ISMIN = false;
	public boolean ISMAX = false;
	public boolean FV = false;
	public boolean PIC = false;
	public boolean FSEP = false;
	public boolean UNION = false;
	public boolean EXPANDED = false;
	public boolean ISFURTH = false;
	public boolean ISNEAR = false;
	public boolean PB = false;
	public boolean CHRO = false;

	/**
	 * Current extent including nested copies; insertRange on a child adds the child's width or
	 * height to every ancestor's value.
	 */
	public Integer currentHeight;
	public Integer currentWidth;
	/**
	 * Offset from the parent's top-left corner, used by setNewPosition to put the range back
	 * beside its parent.
	 */
	public Integer relTop;
	public Integer relLeft;

	/**
	 * Tree of nested ranges; shiftRange, setNewPosition, clearInserted, clearRepeatingCounter and
	 * insertNonInserteds walk it downward.
	 */
	public Vector<NamedRange> children = new Vector<NamedRange>();
	public NamedRange parent;

	// Parses the command prefix and the trailing "_" parameter segment of the name
	public void setRangeName(String name) {
		this.rangeName = name;
		// start is the index of the first dotted part kept in hName; 1 skips a leading command
		// part such as "_bplhor".
		int start = 0;
		if (name.startsWith("_bpl")) {
			start = 1;

			// Only the prefix selects the command, so "_bplsngx" also sets BPLSNG; an unknown _bpl
			// prefix sets no command but still skips the first part.
			if (name.startsWith("_bplsng")) {
				BPLSNG = true;
			} else if (name.startsWith("_bplhor")) {
				BPLHOR = true;
			} else if (name.startsWith("_bplver")) {
				BPLVER = true;
			} else if (name.startsWith("_bplnid")) {
				BPLNID = true;
			} else if (name.startsWith("_bplser")) {
				BPLSER = true;
			} else if (name.startsWith("_bplrxy")) {
				BPLRXY = true;
			}
		}
		// Series and XY names read their options from the first part, and take the parts after any
		// "_bplsng" or "_bplnid" marker as the name of the data range.
		if (BPLSER || BPLRXY) {
			String[] split = name.split("[.]");
			int length = split.length;
			String key = split[0];
			// "noclr" is tested first because it also contains "clr"; a first part "_bplser_noclr"
			// therefore sets only NOCLR.
			if (key.contains("noclr")) {
				NOCLR = true;
				CLR = false;
			} else if (key.contains("clr")) {
				NOCLR = false;
				CLR = true;
			}
			// CHRO is kept only for BPLRXY; for BPLSER a message is printed and parsing continues.
			if (key.contains("chro")) {
				if (BPLRXY) {
					CHRO = true;
				} else {
					System.err.println(this.toString());
					System.err.println(
							"Wrong parameters! CHRO can be used only by BPLRXY command!");
				}
			}
			// A last part starting with "_" holds parameters and is left out of hName.
			if (split[split.length - 1].startsWith("_")) {
				length = split.length - 1;
			}
			hName = new Vector<String>();
			if (BPLSER) {
				hName.addElement("_bplser");
			} else {
				hName.addElement("_bplrxy");
			}
			// Example: "_bplser.chart._bplnid.data" finds "_bplnid" at index 2, so start becomes
			// 3, hName is [_bplser, data] and bplserRangeName is "data"; without a marker, start
			// stays 1.
			for (int i = 0; i < length; i++) {
				if (split[i].startsWith("_bplsng") || split[i].startsWith("_bplnid")) {
					start = i + 1;
					break;
				}
			}
			for (int i = start; i < length; i++) {
				hName.addElement(split[i]);
				if (BPLSER) {
					if (i == start) {
						bplserRangeName = split[i];
					} else {
						bplserRangeName += ("." + split[i]);
					}
				} else if (BPLRXY) {
					if (i == start) {
						bplrxyRangeName = split[i];
					} else {
						bplrxyRangeName += ("." + split[i]);
					}
				}
			}
		} else {
			// For other names, a last part starting with "_" is split on "_" into parameters; e.g.
			// "_ismin_noclr" gives ["", "ismin", "noclr"], and the empty first piece matches
			// nothing.
			String[] split = name.split("[.]");
			int length = split.length;
			String key = split[split.length - 1];
			if (key.startsWith("_")) {
				length = split.length - 1;
				key = key.toLowerCase();
				String[] pars = key.split("_");
				for (int i = 0; i < pars.length; i++) {
					// Flags set by earlier pieces persist, so k turns true when a second placement
					// mode appears; "_ismin_ismax" exits at the ismax piece.
					boolean k = false;
					if (pars[i].startsWith("ismin")) {
						ISMIN = true;
						if ((ISMAX) | (ISNEAR) | (ISFURTH)) {
							k = true;
						}
					}
					if (pars[i].startsWith("ismax")) {
						ISMAX = true;
						if ((ISMIN) | (ISNEAR) | (ISFURTH)) {
							k = true;
						}
					}
					if (pars[i].startsWith("isnear")) {
						ISNEAR = true;
						if ((ISMAX) | (ISMIN) | (ISFURTH)) {
							k = true;
						}
					}
					if (pars[i].startsWith("isfurth")) {
						ISFURTH = true;
						if ((ISMAX) | (ISNEAR) | (ISMIN)) {
							k = true;
						}
					}
					if (k) {
						System.err.println(this.toString());
						System.err.println(
								"Wrong parameters! " + "Cannot use more than one of these parameters: "
										+ "ISMIN, ISMAX, ISNEAR, ISFURTH");
						System.exit(-1);
					}
					// CLR needs the BPLSNG command, and it also needs PIC; the PIC check runs
					// after all pieces are read.
					if (pars[i].startsWith("clr")) {
						if (BPLSNG) {
							CLR = true;
						} else {
							System.err.println(this.toString());
							System.err.println(
									"Wrong parameter! CLR parameter can be used only by BPLSNG command!");
							System.exit(-1);
						}
					}
					if (pars[i].startsWith("noclr")) {
						NOCLR = true;
					}
					boolean l = false;
					if (pars[i].startsWith("fv")) {
						FV = true;
						if (PIC) {
							l = true;
						}
					}
					// PIC is allowed only for single-cell BPLSNG ranges, which is why the
					// constructor sets singleCell before calling this method.
					if (pars[i].startsWith("pic")) {
						if (BPLSNG) {
							if (singleCell) {
								PIC = true;
								if (FV) {
									l = true;
								}
							} else {
								System.err.println(this.toString());
								System.err.println(
										"Wrong parameter! PIC parameter can be used only in single cells!");
								System.exit(-1);
							}
						} else {
							System.err.println(this.toString());
							System.err.println(
									"Wrong parameter! PIC parameter can be used only by BPLSNG command!");
							System.exit(-1);
						}
					}
					if (l) {
						System.err.println(this.toString());
						System.err.println(
								"Wrong parameters! Cannot use more than one of these parameters: FV, PIC");
						System.exit(-1);
					}
					boolean r = false;
					// FSEP and UNION both mark the range EXPANDED but exclude each other.
					if (pars[i].startsWith("fsep")) {
						FSEP = true;
						EXPANDED = true;
						if (UNION) {
							r = true;
						}
					}
					if (pars[i].startsWith("union")) {
						UNION = true;
						EXPANDED = true;
						if (FSEP) {
							r = true;
						}
					}
					if (r) {
						System.err.println(this.toString());
						System.err.println(
								"Wrong parameters! Cannot use more than one of these parameters: FSEP, UNION");
						System.exit(-1);
					}
					if (pars[i].startsWith("pb")) {
						PB = true;
					}
					if (BPLSNG) {
						if (PB) {
							System.err.println(this.toString());
							System.err.println("Wrong parameters! Cannot use PB parameter with BPLSNG!");
						}
					}
				}
			}
			// With no placement mode named, ISMAX applies; e.g. a plain name like "total" gets
			// ISMAX.
			if ((!ISMIN) & (!ISMAX) & (!ISNEAR) & (!ISFURTH)) {
				ISMAX = true;
			}
			if (CLR) {
				if (!PIC) {
					System.err.println(this.toString());
					System.err.println(
							"Wrong parameters! CLR can be used only with PIC command!");
					System.exit(-1);
				}
			}
			// For a plain name start is 0 and every part is kept, so "a.b" gives [a, b].
			hName = new Vector<String>();
			for (int i = start; i < length; i++) {
				hName.addElement(split[i]);
			}
		}
	}

	/**
	 * Copies only the geometry from range. All lists start empty and the flags come from parsing
	 * the lower-cased name, so clone yields a fresh template at the same place.
	 */
	public NamedRange(Range range, String name) {
		this.leftUpperCellAddr = range.leftUpperCellAddr;
		this.rightLowerCellAddr = range.rightLowerCellAddr;
		this.sheetName = range.sheetName;
		currentWidth = width = range.width;
		currentHeight = height = range.height;
		singleCell = range.singleCell;
		top = range.top;
		left = range.left;
		wholeColumn = range.wholeColumn;
		wholeRow = range.wholeRow;
		setRangeName(name.toLowerCase());
	}

	public String getRangeName() {
		return rangeName;
	}

	/**
	 * Joins hName with dots once and caches the result; hName must hold at least one part, because
	 * elementAt(0) is read.
	 */
	public String getRangeHNameString() {
		if (hNameString == null) {
			hNameString = hName.elementAt(0);
			for (int i = 1; i < hName.size(); i++) {
				hNameString += "." + hName.elementAt(i);
			}
		}
		return hNameString;
	}

	public Vector<String> getRangeHName() {
		return hName;
	}

	/**
	 * Places one more copy of the template at the current top and left. Every call after the first
	 * opens room on the sheet by the range's width (horizontal) or height (vertical), moves other
	 * named ranges and grows its ancestors. It then clones conditional formats, pictures and
	 * diagram positions at that place.
	 */
	public void insertRange() {
		// A top of 0 marks a whole-column range and a left of 0 a whole-row range; these cannot
		// repeat along their full extent, so the program exits.
		if (top == 0) {
			if (BPLVER) {
				System.err.println(this.toString());
				System.err.println("Entire column cannot be repeated vertically!");
				System.exit(-1);
			}
		}
		if (left == 0) {
			if (BPLHOR) {
				System.err.println(this.toString());
				System.err.println("Entire row cannot be repeated horizontally!");
				System.exit(-1);
			}
		}
		Sheet sheet = Workbook.getInstance().sheets.get(sheetName);
		// Conditional formats are re-based from their offset inside the template (relTop, relLeft)
		// to the current position, and their formulas shift by the difference from the source
		// range.
		if (repeatingCounter == 0) {
			for (int i = 0; i < condForms.size(); i++) {
				ConditionalFormat cf = condForms.elementAt(i);
				Range range = new Range();
				range.singleCell = cf.range.singleCell;
				range.left = cf.relLeft + left;
				range.top = cf.relTop + top;
				range.width = cf.range.width;
				range.height = cf.range.height;
				ConditionalFormat clone = cf.clone();
				clone.range = range;
				clone.shiftFormulas(
						clone.range.top - cf.range.top, clone.range.left - cf.range.left);
				sheet.condForms.addElement(clone);
			}
		}
		if ((singleCell) && (repeatingCounter == 0)) {
			Workbook.getInstance().isOverlapping(this, top, left);
		}
		// Post-increment: the call that finds zero returns here, so only the second and later
		// calls shift the sheet.
		if (repeatingCounter++ == 0) {
			return;
		}
		boolean shiftRecursively = false;
		if (BPLHOR) {
			// Whole-column range: inserts width empty columns at left with the captured column
			// styles, then copies back each captured cell with that column offset.
			if ((top == 0) && (left != 0)) {
				for (int x = 0; x < width; x++) {
					sheet.insertEmptyColumn(left + x, colStyles.get(x), true);
					for (int i = 0; i < rangeCells.size(); i++) {
						Cell cl = null;
						Vector vector = rangeCells.elementAt(i);
						if (((Integer) vector.elementAt(1)).intValue() == x) {
							cl = (Cell) vector.elementAt(2);
							Cell clone = Cell.getEmptyCell(cl);
							clone.cellValue = cl.cellValue;
							Row row;
							int rowNum = ((Integer) vector.elementAt(0)).intValue();
							row = sheet.rows.get(rowNum + top);
							// A missing row is created by shifting the rows from that index down
							// one, shifting formula references to match, and writing a new empty
							// row there.
							if (row == null) {
								row = new Row(rowNum + top, 0);
								sheet.shiftRows(rowNum + top, 1);
								Workbook.shiftReferences(sheetName, rowNum + top, 0, -1, -1, 1, 0);
								sheet.overwriteRow(row, rowNum + top);
								row = sheet.rows.get(rowNum + top); // the stored clone takes the cell
							}
							clone.column = left + x;
							row.insertCell(clone, left + x, true);
						}
					}
				}
			} else {
				// For a partial range, which rows shift right depends on the mode: ISMIN its own
				// rows, ISNEAR the parent's rows, ISFURTH the rows of the outermost ancestor.
				// ISNEAR and ISFURTH without a parent fall back to the recursive ISMAX shift.
				if (ISMIN) {
					sheet.shiftCellsRight(this, top, left, width, height, false);
				} else if (ISNEAR) {
					if (parent != null) {
						sheet.shiftCellsRight(
								this, parent.top, left, width, parent.height, false);
					} else {
						shiftRecursively = true;
					}
				} else if (ISFURTH) {
					NamedRange nr = parent;
					if (nr == null) {
						shiftRecursively = true;
					}
					while (nr != null) {
						if (nr.parent == null) {
							sheet.shiftCellsRight(
									this, nr.top, left, width, nr.height, false);
							break;
						}
						nr = nr.parent;
					}
				}
				if ((ISMAX) | (shiftRecursively)) {
					sheet.shiftCellsRight(this, top, left, width, height, true);
				}
			}
			// Other named ranges and ancestor widths change only when whole columns were inserted
			// or the ISMAX shift ran; the narrower modes leave them as they are.
			if ((((top == 0) && (left != 0)) || (ISMAX) | (shiftRecursively))) {
				for (String key : Workbook.getInstance().ranges.keySet()) {
					NamedRange nr = Workbook.getInstance().ranges.get(key);
					// Ranges starting at the insertion column or to its right are moved, as the
					// vertical branch does with rows, except those that isInner reports against
					// hName and this range's own NID ranges.
					if ((nr.left >= left) && (nr.sheetName.equals(sheetName))) {
						if (!Workbook.isInner(hName, nr.hName)) {
							if (!isNIDOfThis(nr)) {
								nr.shiftRange(width, 0, true);
							}
						}
					}
				}
				// Each ancestor's currentWidth grows by this range's width; e.g. a parent 4 wide
				// holding a 2-wide child repeated once becomes 6 wide.
				NamedRange nr = parent;
				while (nr != null) {
					nr.currentWidth += width;
					nr = nr.parent;
				}
			}
		} else if (BPLVER) {
			// Whole-row range: shifts rows from top down by height, shifts references to match,
			// and writes the captured rows in, renumbered to their sheet index.
			if ((left == 0) && (top != 0)) {
				sheet.shiftRows(top, height);
				Workbook.shiftReferences(sheetName, top, 0, -1, -1, height, 0);
				for (int y = 0; y < height; y++) {
					Row row = rangeRows.get(y);
					sheet.overwriteRow(row, top + y);
					row.rowNum = top + y;
				}
			} else {
				// ISMAX shifts across all columns up to Cell.MAXCOLUMNNUMBER; the other modes
				// shift only the range's, the parent's or the outermost ancestor's columns.
				if (ISMIN) {
					sheet.shiftCellsDown(this, top, left, width, height, false);
				} else if (ISNEAR) {
					if (parent != null) {
						sheet.shiftCellsDown(
								this, top, parent.left, parent.width, height, false);
					} else {
						shiftRecursively = true;
					}
				} else if (ISFURTH) {
					NamedRange nr = parent;
					if (nr == null) {
						shiftRecursively = true;
					}
					while (nr != null) {
						if (nr.parent == null) {
							sheet.shiftCellsDown(this, top, nr.left, nr.width, height, false);
							break;
						}
						nr = nr.parent;
					}
				}
				if ((ISMAX) | (shiftRecursively)) {
					sheet.shiftCellsDown(this, top, 0, Cell.MAXCOLUMNNUMBER, height, true);
				}
			}
			// Example: for a range at top 5 with height 2, every other range on this sheet
			// starting at row 5 or below moves down 2 rows, except those isInner matches and this
			// range's NID ranges. Each ancestor's currentHeight grows by 2.
			if (((left == 0) && (top != 0)) || (ISMAX) | (shiftRecursively)) {
				for (String key : Workbook.getInstance().ranges.keySet()) {
					NamedRange nr = Workbook.getInstance().ranges.get(key);
					if ((nr.top >= top) && (nr.sheetName.equals(sheetName))) {
						if (Workbook.isInner(hName, nr.hName)) {
							continue;
						}
						if (isNIDOfThis(nr)) {
							continue;
						}
						nr.shiftRange(0, height, true);
					}
				}
				NamedRange nr = parent;
				while (nr != null) {
					nr.currentHeight += height;
					nr = nr.parent;
				}
			}
		}
		// Each repeated copy gets its own conditional formats, re-based to the current top and
		// left as on the first call.
		for (int i = 0; i < condForms.size(); i++) {
			ConditionalFormat cf = condForms.elementAt(i);
			Range range = new Range();
			range.singleCell = cf.range.singleCell;
			range.left = cf.relLeft + left;
			range.top = cf.relTop + top;
			range.width = cf.range.width;
			range.height = cf.range.height;
			ConditionalFormat clone = cf.clone();
			clone.range = range;
			clone.shiftFormulas(
					clone.range.top - cf.range.top, clone.range.left - cf.range.left);
			sheet.condForms.addElement(clone);
		}
		// Each recorded picture gets a new placement at its offset from the current top-left;
		// singleCell is set when the anchor moves but does not size with cells.
		for (int i = 0; i < insertedPics.size(); i++) {
			int[] a = insertedPics.elementAt(i);
			Anchor anchor = sheet.dc.anchors.get(a[0]);
			Range range = new Range();
			range.singleCell
					= (anchor.properties == Anchor.Properties.MOVE_BUT_DONT_SIZE_WITH_CELLS);
			range.left = a[1] + left;
			range.top = a[2] + top;
			range.width = a[3];
			range.height = a[4];
			Vector<Range> vec = sheet.pictures.get(a[0]);
			if (vec == null) {
				vec = new Vector<Range>();
				vec.addElement(range);
				sheet.pictures.put(a[0], vec);
			} else {
				vec.addElement(range);
			}
		}
		// A diagram gets a new position range. Each of its tx, cat, val, xVal and yVal data ranges
		// gets a new series vector holding one null, which insertNID replaces with the first data
		// cell.
		for (int i = 0; i < insertedDiagrams.size(); i++) {
			int[] a = insertedDiagrams.elementAt(i);
			Anchor anchor = sheet.dc.anchors.get(a[0]);
			Range range = new Range();
			range.singleCell
					= (anchor.properties == Anchor.Properties.MOVE_BUT_DONT_SIZE_WITH_CELLS);
			range.left = a[1] + left;
			range.top = a[2] + top;
			range.width = a[3];
			range.height = a[4];
			sheet.diagramPosRanges.get(a[0]).addElement(range);
			Hashtable<String, NamedRange> hash = sheet.diagramDataRanges.get(a[0]);
			NamedRange namedRange = hash.get("tx");
			if (namedRange != null) {
				Vector vector = new Vector();
				vector.addElement(null);
				namedRange.BPLRXYSERranges.addElement(vector);
			}
			namedRange = hash.get("cat");
			if (namedRange != null) {
				Vector vector = new Vector();
				vector.addElement(null);
				namedRange.BPLRXYSERranges.addElement(vector);
			}
			namedRange = hash.get("val");
			if (namedRange != null) {
				Vector vector = new Vector();
				vector.addElement(null);
				namedRange.BPLRXYSERranges.addElement(vector);
			}
			namedRange = hash.get("xVal");
			if (namedRange != null) {
				Vector vector = new Vector();
				vector.addElement(null);
				namedRange.BPLRXYSERranges.addElement(vector);
			}
			namedRange = hash.get("yVal");
			if (namedRange != null) {
				Vector vector = new Vector();
				vector.addElement(null);
				namedRange.BPLRXYSERranges.addElement(vector);
			}
		}
	}

	/**
	 * Reparses the name, so the flags match, but captured rows, cells and child links are not
	 * carried over.
	 */
	public Range clone() {
		return new NamedRange(this, getRangeName());
	}

	public String toString() {
		String s = "NamedRange: " + getRangeName() + " [";
		s += FormulaManager.getReference(this, sheetName, true);
		return s + "]";
	}

	/**
	 * Tests containment using the template width and height. E.g. a parent at column 2 with width
	 * 3 covers columns 2 to 4, so a child at column 4 with width 2 fails. A zero left or top skips
	 * that far-edge test.
	 */
	public boolean checkChildBounds(NamedRange child) {
		if (left > child.left) {
			return false;
		}
		if (top > child.top) {
			return false;
		}
		if (left != 0) {
			if (left + width < child.left + child.width) {
				return false;
			}
		}
		if (top != 0) {
			if (top + height < child.top + child.height) {
				return false;
			}
		}
		return true;
	}

	public void setInserted(boolean inserted) {
		this.inserted = inserted;
	}

	public boolean isInserted() {
		return inserted;
	}

	/**
	 * Resets the inserted mark on this range and all of its descendants.
	 */
	public void clearInserted() {
		inserted = false;
		for (int i = 0; i < children.size(); i++) {
			children.elementAt(i).clearInserted();
		}
	}

	/**
	 * With recursively false, this range keeps its counter while all descendants are reset to
	 * zero; the nested calls always pass true.
	 */
	public void clearRepeatingCounter(boolean recursively) {
		if (recursively) {
			repeatingCounter = 0;
		}
		for (int i = 0; i < children.size(); i++) {
			children.elementAt(i).clearRepeatingCounter(true);
		}
	}

	/**
	 * Snapshots the template; which store is filled depends on the shape. Whole rows go to
	 * rangeRows; whole columns go to rangeCells and colStyles; other ranges go to both, plus
	 * colStyles. Formula cells whose smallest enclosing range is this one register the named
	 * ranges they expand.
	 */
	public void initRange() {
		Sheet sheet = Workbook.getInstance().sheets.get(sheetName);
		if (left == 0) {
			for (int y = 0; y < height; y++) {
				Row row = sheet.getRowByIndex(top + y);
				// A missing row is replaced by an empty one so that rangeRows has an entry for
				// every offset; its styles are not recorded.
				if (row == null) {
					row = new Row(top + y, 0);
				} else {
					rowStyles.put(y, new String[] { row.customFormat,
							row.customHeight, row.ht, row.ph,
							row.thickBot, row.thickTop, row.rowStyle,
							row.hidden });
				}
				Row clone = row.clone();
				for (Integer x : clone.cells.keySet()) {
					Cell pattern = clone.cells.get(x);
					Cell origCell = row.cells.get(x);
					pattern.cellValue = origCell.cellValue;
					if (pattern.formulaIndex != -1) {
						if (Workbook.getInstance().isSmallestParent(this, top + y, x)) {
							addExpandedRanges(FormulaManager.getExpandedNRs(
									FormulaManager.getFormula(pattern.formulaIndex, sheetName).formula));
						}
					}
				}
				clone.rowNum = y;
				rangeRows.put(y, clone);
			}
		} else {
			if (top == 0) {
				// A whole-column range scans every used row of the sheet; since top is 0, the
				// offset y equals the sheet row index here.
				for (int y = sheet.topRowIdx; y <= sheet.bottomRowIdx; y++) {
					Row row = sheet.getRowByIndex(y);
					if (row == null) {
						row = new Row(top + y, 0);
					} else {
						rowStyles.put(y,
								new String[] { row.customFormat, row.customHeight,
										row.ht, row.ph, row.thickBot, row.thickTop,
										row.rowStyle, row.hidden });
					}
					for (int x = 0; x < width; x++) {
						Cell pattern = null;
						if (row != null) {
							pattern = row.getCellByIndex(left + x);
						}
						if (pattern != null) {
							if (pattern.formulaIndex != -1) {
								if (Workbook.getInstance()
										.isSmallestParent(this, top + y, left + x)) {
									addExpandedRanges(FormulaManager.getExpandedNRs(
											FormulaManager.getFormula(pattern.formulaIndex, sheetName).formula));
								}
							}
							Vector vector = new Vector();
							vector.addElement(y);
							vector.addElement(x);
							Cell clone = Cell.getEmptyCell(pattern);
							clone.cellValue = pattern.cellValue;
							vector.addElement(clone);
							rangeCells.addElement(vector);
						}
					}
				}
				// Column styles are stored under the offset x - left, matching the index
				// insertRange uses.
				for (int x = left; x < left + width; x++) {
					Vector styles = sheet.getColumnFormat(x);
					if (styles != null) {
						colStyles.put(x - left, styles);
					}
				}
			} else {
				for (int y = 0; y < height; y++) {
					Row row = sheet.getRowByIndex(top + y);
					if (row != null) {
						for (int x = 0; x < width; x++) {
							Cell pattern = row.getCellByIndex(left + x);
							if (pattern != null) {
								if (pattern.formulaIndex != -1) {
									if (Workbook.getInstance()
											.isSmallestParent(this, top + y, left + x)) {
										addExpandedRanges(FormulaManager.getExpandedNRs(
												FormulaManager.getFormula(pattern.formulaIndex, sheetName).formula));
									}
								}
								Vector vector = new Vector();
								vector.addElement(y);
								vector.addElement(x);
								Cell clone = Cell.getEmptyCell(pattern);
								clone.cellValue = pattern.cellValue;
								vector.addElement(clone);
								rangeCells.addElement(vector);
							}
						}
					} else {
						// A row with no cells still gets an empty Row, so rowStyles and rangeRows
						// cover every offset.
						row = new Row(top + y, 0);
					}
					rowStyles.put(y, new String[] { row.customFormat, row.customHeight,
							row.ht, row.ph, row.thickBot, row.thickTop,
							row.rowStyle, row.hidden });
					Row clone = row.clone();
					for (Integer x : clone.cells.keySet()) {
						Cell pattern = clone.cells.get(x);
						Cell origCell = row.cells.get(x);
						pattern.cellValue = origCell.cellValue;
					}
					clone.rowNum = y;
					rangeRows.put(y, clone);
				}
				for (int x = left; x < left + width; x++) {
					Vector styles = sheet.getColumnFormat(x);
					if (styles != null) {
						colStyles.put(x - left, styles);
					}
				}
			}
		}
		currentHeight = height;
		currentWidth = width;
	}

	/**
	 * Moves this range, and with recursively its whole subtree, by the given counts; width and
	 * height are unchanged.
	 */
	public void shiftRange(int columns, int rows, boolean recursively) {
		top += rows;
		left += columns;
		if (recursively) {
			for (int i = 0; i < children.size(); i++) {
				children.elementAt(i).shiftRange(columns, rows, true);
			}
		}
	}

	/**
	 * Records the current place in lastInserted, then puts a child back at its parent's position
	 * plus relTop/relLeft with its template size, repeating down the tree. A root only records
	 * lastInserted.
	 */
	public void setNewPosition() {
		lastInserted = new int[] { left, top, currentWidth, currentHeight };
		if (parent != null) {
			top = parent.top + relTop;
			left = parent.left + relLeft;
			currentWidth = width;
			currentHeight = height;
			for (int i = 0; i < children.size(); i++) {
				children.elementAt(i).setNewPosition();
			}
		}
	}

	/**
	 * Returns the captured cell at offset (y, x), or null when none was captured there.
	 */
	public Cell getRangeCell(int y, int x) {
		for (int i = 0; i < rangeCells.size(); i++) {
			Vector vector = rangeCells.elementAt(i);
			if (((Integer) vector.elementAt(0)).intValue() == y) {
				if (((Integer) vector.elementAt(1)).intValue() == x) {
					return (Cell) vector.elementAt(2);
				}
			}
		}
		return null;
	}

	/**
	 * FSEP returns the reference of the latest snapshot only; otherwise all snapshots are joined
	 * with commas, giving empty text when there are none.
	 */
	public String getNIDRanges() {
		if (FSEP) {
			if (insertedNIDranges.size() == 0) {
				return "";
			}
			return FormulaManager.getReference(insertedNIDranges.lastElement(), sheetName, true);
		} else {
			String s = "";
			for (int i = 0; i < insertedNIDranges.size(); i++) {
				String ref = FormulaManager.getReference(insertedNIDranges.elementAt(i), sheetName,
						true);
				if (i == 0) {
					s = ref;
				} else {
					s += ("," + ref);
				}
			}
			return s;
		}
	}

	/**
	 * Joins the references of all union areas with commas; empty text when none were recorded.
	 */
	public String getUnionRanges() {
		String s = "";
		for (int i = 0; i < unionRanges.size(); i++) {
			String ref = FormulaManager.getReference(unionRanges.elementAt(i), sheetName, true);
			if (i == 0) {
				s = ref;
			} else {
				s += ("," + ref);
			}
		}
		return s;
	}

	public String getFsepRange() {
		if (fsepRanges == null) {
			return "";
		}
		if (fsepRanges.size() == 0) {
			return "";
		}
		return FormulaManager.getReference(fsepRanges.lastElement(), sheetName, true);
	}

	/**
	 * Reads the queue head as reference text and counts one use of it. Example: with
	 * expandingNRcounter 2, the first call lowers actualCounter to 1 and keeps the head; the
	 * second lowers it to 0, resets it to 2 and removes the head. A null head yields empty text
	 * but still counts.
	 */
	public String getExpandedRange() {
		if (expandedRanges.size() == 0) {
			return "";
		}
		String s = "";
		if (expandedRanges.elementAt(0) != null) {
			s = FormulaManager.getReference(expandedRanges.elementAt(0), sheetName, true);
		}
		actualCounter--;
		if (actualCounter == 0) {
			actualCounter = expandingNRcounter;
			expandedRanges.removeElementAt(0);
		}
		return s;
	}

	/**
	 * Closes the current repetition by queueing a copy of the accumulated area, or null if there
	 * is none, and starts a new accumulation.
	 */
	public void clearExpandedRange() {
		if (expandedRange != null) {
			expandedRanges.addElement(expandedRange.clone());
		} else {
			expandedRanges.addElement(null);
		}
		expandedRange = null;
	}

	/**
	 * Counts, on each referenced range, how many formula references in this range read its
	 * expanded area. A new name sets both counters of that range to 1; a repeated name adds 1 to
	 * both. E.g. two formulas referring to X leave X's counters at 2.
	 */
	private void addExpandedRanges(Vector<String> expNRs) {
		for (int i = 0; i < expNRs.size(); i++) {
			String expNR = expNRs.elementAt(i);
			boolean exists = false;
			for (int k = 0; k < expandingNRs.size(); k++) {
				if (expandingNRs.elementAt(k).equals(expNR)) {
					exists = true;
					NamedRange nr = Workbook.getInstance().ranges.get(expNR);
					if (nr != null) {
						nr.expandingNRcounter++;
						nr.actualCounter++;
					}
				}
			}
			if (!exists) {
				expandingNRs.addElement(expNR);
				NamedRange nr = Workbook.getInstance().ranges.get(expNR);
				if (nr != null) {
					nr.expandingNRcounter = 1;
					nr.actualCounter = 1;
				}
			}
		}
	}

	/**
	 * Snapshots this NID range, then, if it is linked to an XY or series range, extends the last
	 * area of that range's latest series vector with this cell.
	 */
	public void insertNID() {
		if (BPLNID) {
			insertedNIDranges.addElement(this.clone());
			if (hasBPLRXY) {
				NamedRange nr = Workbook.getInstance().ranges
						.get("_bplrxy." + getRangeHNameString());
				Vector<Range> vector = nr.BPLRXYSERranges.lastElement();
				// An empty vector gets a 1x1 area here; a null placeholder left by insertRange is
				// replaced by one.
				if (vector.size() == 0) {
					Range r = new Range();
					r.sheetName = sheetName;
					r.left = left;
					r.top = top;
					r.width = 1;
					r.height = 1;
					r.singleCell = true;
					vector.addElement(r);
				} else {
					Range r = vector.lastElement();
					if (r == null) {
						Range n = new Range();
						n.sheetName = sheetName;
						n.left = left;
						n.top = top;
						n.width = 1;
						n.height = 1;
						n.singleCell = true;
						vector.removeElementAt(vector.size() - 1);
						vector.addElement(n);
					} else {
						// The cell must continue the area. Directly under its last column adds a
						// row; directly right of its last row adds a column. Example: a 1x1 area
						// at row 3, column 2 becomes 2 high with a cell at row 4, column 2. Any
						// other place exits.
						if (((top == r.top + r.height)
								&& (left == r.left + r.width - 1))) {
							r.height += 1;
							r.singleCell = false;
						} else if (((top == r.top + r.height - 1)
								&& (left == r.left + r.width))) {
							r.width += 1;
							r.singleCell = false;
						} else {
							System.err.println(this.toString());
							System.err.println(r.toString());
							System.err.println(
									"Separated ranges for diagram data!");
							System.exit(-1);
						}
						nr.BPLRXYSERranges.removeElementAt(nr.BPLRXYSERranges.size() - 1);
						nr.BPLRXYSERranges.addElement(vector);
					}
				}
			}
			// Applies the same growth rule to the series range found under "_bplser." plus this
			// range's hName.
			if (hasBPLSER) {
				NamedRange nr = Workbook.getInstance().ranges
						.get("_bplser." + getRangeHNameString());
				Vector<Range> vector = nr.BPLRXYSERranges.lastElement();
				if (vector.size() == 0) {
					Range r = new Range();
					r.sheetName = sheetName;
					r.left = left;
					r.top = top;
					r.width = 1;
					r.height = 1;
					r.singleCell = true;
					vector.addElement(r);
				} else {
					Range r = vector.lastElement();
					if (r == null) {
						Range n = new Range();
						n.sheetName = sheetName;
						n.left = left;
						n.top = top;
						n.width = 1;
						n.height = 1;
						n.singleCell = true;
						vector.removeElementAt(vector.size() - 1);
						vector.addElement(n);
					} else {
						if (((top == r.top + r.height)
								&& (left == r.left + r.width - 1))) {
							r.height += 1;
							r.singleCell = false;
						} else if (((top == r.top + r.height - 1)
								&& (left == r.left + r.width))) {
							r.width += 1;
							r.singleCell = false;
						} else {
							System.err.println(this.toString());
							System.err.println(r.toString());
							System.err.println(
									"Separated ranges for diagram data!");
							System.exit(-1);
						}
						nr.BPLRXYSERranges.removeElementAt(nr.BPLRXYSERranges.size() - 1);
						nr.BPLRXYSERranges.addElement(vector);
					}
				}
			}
		}
	}

	/**
	 * Matches by dotted hName against the NID ranges listed for this range.
	 */
	private boolean isNIDOfThis(NamedRange nr) {
		for (int i = 0; i < NIDranges.size(); i++) {
			if (nr.getRangeHNameString().equals(NIDranges.elementAt(i).getRangeHNameString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks all descendants. Each child with a zero counter still records its current place, as a
	 * union, fsep or expanded area in that order of precedence.
	 */
	public void insertNonInserteds(boolean init) {
		for (int i = 0; i < children.size(); i++) {
			NamedRange nr = children.elementAt(i);
			if (nr.repeatingCounter == 0) {
				if (nr.UNION) {
					nr.unionRanges.addElement(nr.clone());
				} else if (nr.FSEP) {
					nr.fsepRanges.addElement(nr.clone());
				} else if (nr.EXPANDED) {
					if (nr.expandedRange == null) {
						nr.expandedRange = nr.clone();
					} else if (nr.left == (nr.expandedRange.left + nr.expandedRange.width)) {
						nr.expandedRange.width += nr.width;
						nr.expandedRange.singleCell = false;
					} else if (nr.top == (nr.expandedRange.top + nr.expandedRange.height)) {
						nr.expandedRange.height += nr.height;
						nr.expandedRange.singleCell = false;
					} else {
						nr.expandedRange = nr.clone();
					}
					// With init, the queue is reset to a single copy of the accumulated area.
					if (init) {
						nr.expandedRanges.clear();
						nr.expandedRanges.addElement(nr.expandedRange.clone());
					}
				}
			}
			nr.insertNonInserteds(init);
		}
	}

	/**
	 * Moves or grows the stored union, fsep and expanded areas after cells from (top, left) shift
	 * by rows and columns. The parameters shadow the inherited fields, and a height or width of -1
	 * means the shifted block is unbounded that way.
	 */
	public void shiftExpandingRanges(int top, int left, int height, int width, int rows,
			int columns) {
		for (int i = 0; i < unionRanges.size(); i++) {
			Range range = unionRanges.elementAt(i);
			// A null union entry ends the program.
			if (range == null) {
				System.err.println("UNION range doesn't exist!!!");
				System.exit(-1);
			}
			int right = range.left + range.width - 1;
			int bottom = range.top + range.height - 1;
			if (sheetName.equals(range.sheetName)) {
				if (range.singleCell) {
					// A single cell moves only if it lies inside the shifted block on both axes.
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							// A dollar flag keeps that coordinate fixed, as for an absolute
							// reference.
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
							continue;
						}
					}
				} else if (range.wholeColumn) {
					// A whole-column area reacts only to column shifts: inside the block it moves,
					// and if it starts left of left but reaches it, it widens.
					if (columns != 0) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
						} else {
							if (range.left < left) {
								if (right >= left) {
									if (!range.leftUpperColDollar) {
										range.width += columns;
									}
								}
							}
						}
					}
				} else if (range.wholeRow) {
					// A whole-row area reacts only to row shifts, moving when inside the block and
					// growing when it starts above top but reaches it.
					if (rows != 0) {
						if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
						} else {
							if (range.top < top) {
								if (bottom >= top) {
									if (!range.leftUpperRowDollar) {
										range.height += rows;
									}
								}
							}
						}
					}
				} else {
					// A general area moves along an axis when it lies inside the block on that
					// axis, and grows when it starts before the block and reaches into it.
					// Example: rows 2, top 5, height -1: an area on row 7 moves to row 9; one
					// covering rows 3 to 6 grows to height 6.
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if (!range.leftUpperRowDollar) {
							range.top += rows;
						}
					} else {
						if (range.top < top) {
							if (bottom >= top) {
								if (!range.leftUpperRowDollar) {
									range.height += rows;
								}
							}
						}
					}
					if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
						if (!range.leftUpperColDollar) {
							range.left += columns;
						}
					} else {
						if (range.left < left) {
							if (right >= left) {
								if (!range.leftUpperColDollar) {
									range.width += columns;
								}
							}
						}
					}
				}
			}
		}
		// Fsep areas follow the same rules as union areas, and a null entry also ends the program.
		for (int i = 0; i < fsepRanges.size(); i++) {
			Range range = fsepRanges.elementAt(i);
			if (range == null) {
				System.err.println("FSEP range doesn't exist!!!");
				System.exit(-1);
			}
			int right = range.left + range.width - 1;
			int bottom = range.top + range.height - 1;
			if (sheetName.equals(range.sheetName)) {
				if (range.singleCell) {
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
							continue;
						}
					}
				} else if (range.wholeColumn) {
					if (columns != 0) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
						} else {
							if (range.left < left) {
								if (right >= left) {
									if (!range.leftUpperColDollar) {
										range.width += columns;
									}
								}
							}
						}
					}
				} else if (range.wholeRow) {
					if (rows != 0) {
						if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
						} else {
							if (range.top < top) {
								if (bottom >= top) {
									if (!range.leftUpperRowDollar) {
										range.height += rows;
									}
								}
							}
						}
					}
				} else {
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if (!range.leftUpperRowDollar) {
							range.top += rows;
						}
					} else {
						if (range.top < top) {
							if (bottom >= top) {
								if (!range.leftUpperRowDollar) {
									range.height += rows;
								}
							}
						}
					}
					if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
						if (!range.leftUpperColDollar) {
							range.left += columns;
						}
					} else {
						if (range.left < left) {
							if (right >= left) {
								if (!range.leftUpperColDollar) {
									range.width += columns;
								}
							}
						}
					}
				}
			}
		}
		// Expanded areas follow the same rules, except that null entries are skipped.
		for (int i = 0; i < expandedRanges.size(); i++) {
			Range range = expandedRanges.elementAt(i);
			// A null entry is the placeholder clearExpandedRange pushes for a repetition with no
			// area; it has nothing to move.
			if (range == null) {
				continue;
			}
			int right = range.left + range.width - 1;
			int bottom = range.top + range.height - 1;
			if (sheetName.equals(range.sheetName)) {
				if (range.singleCell) {
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
							continue;
						}
					}
				} else if (range.wholeColumn) {
					if (columns != 0) {
						if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
							if (!range.leftUpperColDollar) {
								range.left += columns;
							}
						} else {
							if (range.left < left) {
								if (right >= left) {
									if (!range.leftUpperColDollar) {
										range.width += columns;
									}
								}
							}
						}
					}
				} else if (range.wholeRow) {
					if (rows != 0) {
						if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
							if (!range.leftUpperRowDollar) {
								range.top += rows;
							}
						} else {
							if (range.top < top) {
								if (bottom >= top) {
									if (!range.leftUpperRowDollar) {
										range.height += rows;
									}
								}
							}
						}
					}
				} else {
					if ((range.top >= top) && ((height == -1) || (top + height - 1 >= bottom))) {
						if (!range.leftUpperRowDollar) {
							range.top += rows;
						}
					} else {
						if (range.top < top) {
							if (bottom >= top) {
								if (!range.leftUpperRowDollar) {
									range.height += rows;
								}
							}
						}
					}
					if ((range.left >= left) && ((width == -1) || (left + width - 1 >= right))) {
						if (!range.leftUpperColDollar) {
							range.left += columns;
						}
					} else {
						if (range.left < left) {
							if (right >= left) {
								if (!range.leftUpperColDollar) {
									range.width += columns;
								}
							}
						}
					}
				}
			}
		}
	}
}
