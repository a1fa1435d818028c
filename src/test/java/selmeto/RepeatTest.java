/*
 * Checks how the program repeats template blocks once per XML record: names starting _bplver copy
 * rows downward and _bplhor names copy columns rightward. Formulas, merges, conditional formats,
 * row breaks and column widths are expected to follow the inserted copies, and cells outside a
 * block shift by the room the copies take. Each test builds a template, defines names through
 * ProgramRun.names, runs the program on data such as FRUITS and compares cells read with
 * ProgramRun.cell.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static selmeto.ProgramRun.cell;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J2 vertical repeat, J3 horizontal repeat and J4 formula references.
 */
class RepeatTest {
	/**
	 * Three rec records; f_qty has no bt attribute, yet the tests expect it as a number, for
	 * example 7 reads "7.0".
	 */
	static final String FRUITS = "<root><rec><f_name bt=\"CHR\">Apple</f_name><f_qty>3</f_qty></rec>"
			+ "<rec><f_name bt=\"CHR\">Banana</f_name><f_qty>5</f_qty></rec>"
			+ "<rec><f_name bt=\"CHR\">Cherry</f_name><f_qty>7</f_qty></rec></root>";

	@TempDir
	Path dir;

	@Test
	void wholeRowBlockIsCopiedPerRecordWithItsFormatting() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(0).setCellValue("Head");
		Row r = s.createRow(2);
		r.setHeightInPoints(30);
		r.createCell(2).setCellFormula("B3*2");
		s.addMergedRegion(CellRangeAddress.valueOf("D3:E3"));
		s.createRow(3).createCell(0).setCellValue("unused");
		Row total = s.createRow(4);
		total.createCell(0).setCellValue("Total");
		total.createCell(1).setCellFormula("SUM(B3:B4)");
		s.setRowBreak(0);
		XSSFSheetConditionalFormatting cf = s.getSheetConditionalFormatting();
		ConditionalFormattingRule rule = cf.createConditionalFormattingRule(ComparisonOperator.GT, "4");
		rule.createFontFormatting().setFontColorIndex(IndexedColors.RED.index);
		cf.addConditionalFormatting(new CellRangeAddress[] { CellRangeAddress.valueOf("B3") }, rule);
		// _pb on the block's name is expected to add a page break after each copy; the none block
		// gets no records, so its row is expected to vanish.
		ProgramRun.names(wb, "_bplver.rec._pb", "$3:$3", "_bplsng.rec.f_name", "$A$3", "_bplsng.rec.f_qty", "$B$3",
				"_bplver.none", "$4:$4", "_bplsng.none.f_x", "$A$4");

		// Adds a fourth record, so four copies fill rows 3 to 6.
		ProgramRun run = ProgramRun.run(dir, wb, FRUITS.replace("</root>",
				"<rec><f_name bt=\"CHR\">Date</f_name><f_qty>9</f_qty></rec></root>"));

		assertEquals(0, run.exitCode, run.err);
		XSSFSheet out = run.workbook().getSheetAt(0);
		// The total starts in row 5; three extra copies push it down 3 and removing the unused row
		// pulls it up 1, so it lands in row 7.
		assertEquals("Apple Banana Cherry Date Total", cell(out.getWorkbook(), "A3") + " " + cell(out.getWorkbook(), "A4")
				+ " " + cell(out.getWorkbook(), "A5") + " " + cell(out.getWorkbook(), "A6") + " "
				+ cell(out.getWorkbook(), "A7"), "unused block removed");
		// The third copy's formula reads its own row, so B3*2 becomes B5*2.
		assertEquals("=B5*2", cell(out.getWorkbook(), "C5"));
		// SUM(B3:B4) spanned the block row and the removed row; after four copies and the removal
		// its end becomes B6.
		assertEquals("=SUM(B3:B6)", cell(out.getWorkbook(), "B7"));
		for (int row = 2; row <= 5; row++) {
			assertEquals(30f, out.getRow(row).getHeightInPoints());
		}
		List<String> merges = new ArrayList<>();
		out.getMergedRegions().forEach(m -> merges.add(m.formatAsString()));
		// Each copy gets its own merge in the same columns.
		assertEquals(List.of("D3:E3", "D4:E4", "D5:E5", "D6:E6"), merges);
		List<String> formatted = new ArrayList<>();
		for (int i = 0; i < out.getSheetConditionalFormatting().getNumConditionalFormattings(); i++) {
			formatted.add(out.getSheetConditionalFormatting().getConditionalFormattingAt(i).getFormattingRanges()[0]
					.formatAsString());
		}
		// Each copy gets its own conditional formatting entry, not one widened range.
		assertEquals(List.of("B3", "B4", "B5", "B6"), formatted);
		// POI gives the 0-based index of the last row before each break, in the order written.
		assertArrayEquals(new int[] { 0, 2, 3, 4, 5 }, out.getRowBreaks());
	}

	@Test
	void isminBlockMovesOnlyItsOwnColumns() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(2).createCell(5).setCellValue("F3");
		Row below = s.createRow(3);
		below.createCell(0).setCellValue("label");
		below.createCell(1).setCellValue("after");
		below.createCell(5).setCellValue("F4");
		ProgramRun.names(wb, "_bplver.rec._ismin", "$B$3:$D$3", "_bplsng.rec.f_name", "$B$3",
				"_bplsng.rec.f_qty", "$D$3");

		XSSFWorkbook out = ProgramRun.run(dir, wb, FRUITS).workbook();

		assertEquals("Apple Banana Cherry after", cell(out, "B3") + " " + cell(out, "B4") + " " + cell(out, "B5")
				+ " " + cell(out, "B6"));
		assertEquals("7.0", cell(out, "D5"));
		assertEquals("label", cell(out, "A4"));
		assertEquals("F3 F4", cell(out, "F3") + " " + cell(out, "F4"));
	}

	@Test
	void mergeOfEmptyCellsMovesWithItsRow() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(2);
		s.addMergedRegion(CellRangeAddress.valueOf("A5:B5"));
		ProgramRun.names(wb, "_bplver.rec", "$A$3:$B$3", "_bplsng.rec.f_name", "$A$3");

		XSSFSheet out = ProgramRun.run(dir, wb, FRUITS).workbook().getSheetAt(0);

		assertEquals(1, out.getNumMergedRegions());
		assertEquals("A7:B7", out.getMergedRegion(0).formatAsString());
	}

	@Test
	void horizontalBlockIsCopiedToTheRightAndFormulasMoveOnce() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.setColumnWidth(1, 20 * 256);
		s.setColumnWidth(4, 30 * 256);
		s.createRow(0).createCell(2).setCellValue("Sum");
		s.createRow(1).createCell(3).setCellFormula("SUM(B2:C2)");
		ProgramRun.names(wb, "_bplhor.m", "$B$1:$B$2", "_bplsng.m.f_month", "$B$1", "_bplsng.m.f_val", "$B$2");

		ProgramRun run = ProgramRun.run(dir, wb, "<root><m><f_month bt=\"CHR\">Jan</f_month><f_val>1</f_val></m>"
				+ "<m><f_month bt=\"CHR\">Feb</f_month><f_val>2</f_val></m>"
				+ "<m><f_month bt=\"CHR\">Mar</f_month><f_val>3</f_val></m></root>");

		assertEquals(0, run.exitCode, run.err);
		XSSFWorkbook out = run.workbook();
		assertEquals("Jan Feb Mar Sum", cell(out, "B1") + " " + cell(out, "C1") + " " + cell(out, "D1") + " "
				+ cell(out, "E1"));
		assertEquals("3.0", cell(out, "D2"));
		// The range end moves by the two inserted columns once, from C2 to E2, not once per copy.
		assertEquals("=SUM(B2:E2)", cell(out, "F2"));
		assertEquals(20 * 256, out.getSheetAt(0).getColumnWidth(2));
		assertEquals(20 * 256, out.getSheetAt(0).getColumnWidth(3));
		assertEquals(30 * 256, out.getSheetAt(0).getColumnWidth(6), "the later column's width moves with it");
		// Column E now holds old column C, which had no width set, so it reads the default.
		assertEquals(out.getSheetAt(0).getDefaultColumnWidth() * 256, out.getSheetAt(0).getColumnWidth(4));

		wb = new XSSFWorkbook();
		s = wb.createSheet("Sheet1");
		s.createRow(1).createCell(1).setCellFormula("B1*2");
		s.createRow(2).createCell(1).setCellFormula("B2*2");
		ProgramRun.names(wb, "_bplhor.m", "$B$1:$B$3", "_bplsng.m.f_val", "$B$1");
		Path xlsx = ProgramRun.save(wb, dir.resolve("template.xlsx"));
		// Turns B2 into the master of a shared formula over B2:B3 and leaves B3 with only the si
		// reference, so B3's formula exists only through the master.
		ProgramRun.editPart(xlsx, "xl/worksheets/sheet1.xml", x -> x.replace("<f>B1*2</f>",
				"<f t=\"shared\" ref=\"B2:B3\" si=\"0\">B1*2</f>").replace("<f>B2*2</f>", "<f t=\"shared\" si=\"0\"/>"));

		// Two records copy column B once into C.
		out = ProgramRun.run(xlsx, "<root><m><f_val>1</f_val></m><m><f_val>2</f_val></m></root>").workbook();

		assertEquals("=B2*2 =C2*2", cell(out, "B3") + " " + cell(out, "C3"), "a shared formula's copy reads its own row");
	}

	@Test
	void fieldBesideHorizontalBlockMovesWithIt() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(2).setCellValue("Sum");
		s.createRow(1);
		ProgramRun.names(wb, "_bplhor.m", "$B$1:$B$2", "_bplsng.m.f_month", "$B$1", "_bplsng.m.f_val", "$B$2",
				"_bplsng.tot.f_sum", "$C$2");

		XSSFWorkbook out = ProgramRun.run(dir, wb, "<root><m><f_month bt=\"CHR\">Jan</f_month><f_val>10</f_val></m>"
				+ "<m><f_month bt=\"CHR\">Feb</f_month><f_val>20</f_val></m><tot><f_sum>30</f_sum></tot></root>")
				.workbook();

		assertEquals("Feb 20.0", cell(out, "C1") + " " + cell(out, "C2"));
		assertEquals("Sum 30.0", cell(out, "D1") + " " + cell(out, "D2"));
	}

	@Test
	void bplNamesInFormulasBecomeTheInsertedReferences() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(0).setCellValue("Item");
		s.createRow(2).createCell(2).setCellFormula("B3*2");
		ProgramRun.names(wb, "_bplver.rec", "$A$3:$C$3", "_bplsng.rec.f_name._fsep", "$A$3",
				"_bplsng.rec.f_qty._union", "$B$3", "_bplnid.rec.f_tot", "$C$3");
		Row total = s.createRow(4);
		total.createCell(0).setCellFormula("_bplsng.rec.f_name._fsep");
		total.createCell(1).setCellFormula("SUM(_bplsng.rec.f_qty._union)");
		total.createCell(2).setCellFormula("SUM(_bplnid.rec.f_tot)");
		total.createCell(3).setCellFormula("COUNTA(_bplver.rec)");

		ProgramRun run = ProgramRun.run(dir, wb, FRUITS);

		assertEquals(0, run.exitCode, run.err);
		XSSFWorkbook out = run.workbook();
		// _union and the _bplnid name become a comma list of each copy's cell, and the block name
		// becomes the area A3:C5 covering all copies.
		assertEquals("=Sheet1!A5", cell(out, "A7"));
		assertEquals("=SUM(Sheet1!B3,Sheet1!B4,Sheet1!B5)", cell(out, "B7"));
		assertEquals("=SUM(Sheet1!C3,Sheet1!C4,Sheet1!C5)", cell(out, "C7"));
		assertEquals("=COUNTA(Sheet1!A3:C5)", cell(out, "D7"));
		// The program's stderr must not report a missing inserted reference.
		assertFalse(run.err.contains("There's no inserted"), run.err);

		wb = new XSSFWorkbook();
		s = wb.createSheet("Sheet1");
		s.createRow(0);
		ProgramRun.names(wb, "_bplver.a", "$A$1:$C$1", "_bplsng.a.f_x", "$A$1", "_bplver.b", "$A$3:$C$3",
				"_bplsng.b.f_y", "$A$3");
		// The formula lies in block b and refers to block a; a fills rows 1 to 2, b's first copy
		// lands in row 4, and the formula there is expected to see A1:C2.
		s.createRow(2).createCell(2).setCellFormula("COUNTA(_bplver.a)");

		run = ProgramRun.run(dir, wb, "<root><a><f_x>1</f_x></a><a><f_x>2</f_x></a><b><f_y>1</f_y></b>"
				+ "<b><f_y>2</f_y></b><b><f_y>3</f_y></b></root>");

		assertEquals(0, run.exitCode, "a copy that follows no new area is no error: " + run.err);
		assertEquals("=COUNTA(Sheet1!A1:C2)", cell(run.workbook(), "C4"));
	}

	@Test
	void nearBlocksMoveTheParentsColumnsOrRowsAndKeepTheirCellsInPlace() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(2).createCell(0).setCellValue("grp");
		Row r = s.createRow(3);
		r.createCell(1).setCellValue("item");
		r.createCell(2).setCellValue(0);
		s.createRow(4).createCell(0).setCellValue("sub");
		// Three it records fill B4:C6; the parent's A column gains empty rows 4 to 6, so sub moves
		// from A5 to A7.
		ProgramRun.names(wb, "_bplver.grp", "$A$3:$C$5", "_bplsng.grp.f_g", "$A$3", "_bplver.grp.it._isnear",
				"$B$4:$C$4", "_bplsng.grp.it.f_n", "$B$4", "_bplsng.grp.it.f_q", "$C$4");

		XSSFWorkbook out = ProgramRun.run(dir, wb, "<root><grp><f_g bt=\"CHR\">Fruit</f_g>"
				+ "<it><f_n bt=\"CHR\">apple</f_n><f_q>1</f_q></it><it><f_n bt=\"CHR\">pear</f_n><f_q>2</f_q></it>"
				+ "<it><f_n bt=\"CHR\">fig</f_n><f_q>3</f_q></it></grp></root>").workbook();

		List<String> cells = new ArrayList<>();
		for (String a : new String[] { "A3", "A4", "A5", "A6", "A7", "B4", "B5", "B6", "C4", "C5", "C6" }) {
			cells.add(cell(out, a));
		}
		assertEquals(List.of("Fruit", "", "", "", "sub", "apple", "pear", "fig", "1.0", "2.0", "3.0"), cells);

		wb = new XSSFWorkbook();
		s = wb.createSheet("Sheet1");
		r = s.createRow(2);
		r.createCell(0).setCellValue("grp");
		r.createCell(1).setCellValue("hdr");
		r.createCell(2).setCellValue("right3");
		r = s.createRow(3);
		r.createCell(0).setCellValue("lbl");
		r.createCell(1).setCellValue("m");
		r.createCell(2).setCellValue("right4");
		// A horizontal _isnear block in B4 with three records fills B4:D4; two whole columns are
		// inserted, so C3 and C4 shift to E3 and E4 while C3 and D3 stay empty.
		ProgramRun.names(wb, "_bplver.grp", "$A$3:$C$4", "_bplsng.grp.f_g", "$A$3", "_bplhor.grp.m._isnear", "$B$4",
				"_bplsng.grp.m.f_v", "$B$4");

		out = ProgramRun.run(dir, wb, "<root><grp><f_g bt=\"CHR\">G1</f_g><m><f_v bt=\"CHR\">v1</f_v></m>"
				+ "<m><f_v bt=\"CHR\">v2</f_v></m><m><f_v bt=\"CHR\">v3</f_v></m></grp></root>").workbook();

		cells.clear();
		for (String a : new String[] { "A3", "B3", "C3", "D3", "E3", "A4", "B4", "C4", "D4", "E4" }) {
			cells.add(cell(out, a));
		}
		assertEquals(List.of("G1", "hdr", "", "", "right3", "lbl", "v1", "v2", "v3", "right4"), cells);
	}
}
