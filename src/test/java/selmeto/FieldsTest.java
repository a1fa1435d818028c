/*
 * Checks how the program fills cells and header and footer text named by _bplsng names from XML
 * data, and how it masks values for user groups. Each test builds a template workbook in memory,
 * defines names with ProgramRun.names, runs the program in a child process and reads the output
 * workbook or its raw package parts. The calc-chain test edits the saved template's zip parts
 * before the run, so save must come before those edits.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmeto.ProgramRun.cell;

import java.nio.file.Path;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1 fields, J9 group masking and J10 header/footer fields.
 */
class FieldsTest {
	/**
	 * JUnit gives each test method a fresh directory; runs within one test write template.xlsx,
	 * data.xml and out.xlsx there again, each run overwriting the previous run's files.
	 */
	@TempDir
	Path dir;

	@Test
	void fieldsAreFilledFormulasKeptAndCalcChainDropped() throws Exception {
		// The template has a literal in A1, a formula in C2 that refers to a field cell and a
		// whole-column SUM in F2; all three are expected to survive the fill unchanged.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(0).setCellValue("Name");
		Row r = s.createRow(1);
		r.createCell(2).setCellFormula("B2*2");
		r.createCell(5).setCellFormula("SUM(G:G)");
		// The _fv suffix on f_day's name is expected to pick the fv attribute, so D2 gets
		// 2026-12-17 rather than the element text 17.12.2026.
		ProgramRun.names(wb, "_bplsng.f_name", "$A$2", "_bplsng.f_qty", "$B$2", "_bplsng.f_day._fv", "$D$2",
				"_bplsng.f_code", "$E$2");
		// editPart rewrites the file on disk, so the workbook has to be saved first.
		Path xlsx = ProgramRun.save(wb, dir.resolve("template.xlsx"));
		// The lambda ignores its argument, so this works whether or not POI wrote a calc chain;
		// editPart adds the part when it is missing.
		ProgramRun.editPart(xlsx, "xl/calcChain.xml", old -> "<calcChain xmlns=\"http://schemas.openxmlformats.org/"
				+ "spreadsheetml/2006/main\"><c r=\"C2\" i=\"1\"/></calcChain>");
		// The relationship and the content-type override make the injected calc chain a registered
		// part, so assertions below can check that all three traces are removed.
		ProgramRun.editPart(xlsx, "xl/_rels/workbook.xml.rels", rels -> rels.replace("</Relationships>",
				"<Relationship Id=\"rId99\" Target=\"calcChain.xml\" Type=\"http://schemas.openxmlformats.org/"
						+ "officeDocument/2006/relationships/calcChain\"/></Relationships>"));
		ProgramRun.editPart(xlsx, "[Content_Types].xml", types -> types.replace("</Types>",
				"<Override PartName=\"/xl/calcChain.xml\" ContentType=\"application/vnd.openxmlformats-officedocument."
						+ "spreadsheetml.calcChain+xml\"/></Types>"));

		// f_qty carries raw 42 beside the text 42,00, and f_code has no bt attribute; the expected
		// cells show which of these the program writes.
		ProgramRun run = ProgramRun.run(xlsx, "<root><f_name bt=\"CHR\">Widget &amp; Co</f_name>"
				+ "<f_qty bt=\"NUM\" raw=\"42\">42,00</f_qty>"
				+ "<f_day bt=\"DAT\" fv=\"2026-12-17\" raw=\"46373\">17.12.2026</f_day><f_code>1.5f</f_code></root>");

		// stderr of the child run is the failure message, so a failed run shows the program's own
		// error.
		assertEquals(0, run.exitCode, run.err);
		XSSFWorkbook out = run.workbook();
		assertEquals("Name", cell(out, "A1"));
		assertEquals("Widget & Co", cell(out, "A2"));
		// A STRING cell type shows the ampersand text was not written as a formula or number.
		assertEquals(CellType.STRING, out.getSheetAt(0).getRow(1).getCell(0).getCellType());
		// cell returns numbers via Double.toString, so "42.0" means the numeric raw value was used
		// rather than the comma text 42,00.
		assertEquals("42.0", cell(out, "B2"));
		assertEquals("=B2*2", cell(out, "C2"));
		assertEquals("2026-12-17", cell(out, "D2"));
		assertEquals("1.5f", cell(out, "E2"), "a number form that only Java reads stays text");
		assertEquals("=SUM(G:G)", cell(out, "F2"));
		// part returns null only when the zip has no entry of that name.
		assertNull(run.part("xl/calcChain.xml"));
		assertFalse(run.part("xl/_rels/workbook.xml.rels").contains("calcChain"));
		assertFalse(run.part("[Content_Types].xml").contains("calcChain"));
	}

	@Test
	void fieldsOfGroupsTheUserLacksAreMasked() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		wb.createSheet("Sheet1").createRow(0);
		ProgramRun.names(wb, "_bplsng.f_a", "$A$1", "_bplsng.f_b", "$B$1", "_bplsng.f_c", "$C$1");
		String data = "<root><f_a bt=\"CHR\" ri=\":hr:\">salary</f_a><f_b bt=\"CHR\" ri=\":fin:\">budget</f_b>"
				+ "<f_c bt=\"CHR\" ri=\":f*:\">plan</f_c></root>";

		// With -u :fin:, A1 (:hr:) is masked while C1 (:f*:) is shown, because the wildcard in ri
		// matches fin.
		ProgramRun fin = ProgramRun.run(dir, wb, data, "-u", ":fin:");
		XSSFWorkbook out = fin.workbook();
		assertEquals("***", cell(out, "A1"));
		assertEquals("budget", cell(out, "B1"));
		assertEquals("plan", cell(out, "C1"), "* in ri is a wildcard");

		// A user pattern of :*: is expected to unmask fields of every group.
		out = ProgramRun.run(dir, wb, data, "-u", ":*:").workbook();
		assertEquals("salary", cell(out, "A1"));
		assertEquals("budget", cell(out, "B1"));

		out = ProgramRun.run(dir, wb, data).workbook();
		assertEquals("salary", cell(out, "A1"), "without -u everything is visible");
	}

	/**
	 * Header and footer text holds %%name%% placeholders that are expected to be replaced by the
	 * data, with masking applied as for cells.
	 */
	@Test
	void headerAndFooterFieldsAreFilledFromTheData() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(0).setCellValue("x");
		s.getHeader().setCenter("Report %%_bplsng.title%%");
		s.getFooter().setLeft("By %%_bplsng.who%% for %%_bplsng.boss%%");

		ProgramRun run = ProgramRun.run(dir, wb, "<root><title bt=\"CHR\">A &amp; B</title><who>me</who>"
				+ "<boss ri=\":hr:\" bt=\"CHR\" fv=\"Ann\">Ann</boss></root>", "-u", ":fin:");

		assertEquals(0, run.exitCode, run.err);
		String sheet = run.part("xl/worksheets/sheet1.xml");
		// In Excel header codes &C opens the centre section and && is a literal ampersand, so the
		// data's & becomes && and then &amp;&amp; in the sheet XML.
		assertTrue(sheet.contains("<oddHeader>&amp;CReport A &amp;&amp; B</oddHeader>"), sheet);
		// who has no ri and is shown; boss has ri :hr: and the user is :fin:, so it is masked to
		// *** even though fv is set.
		assertTrue(sheet.contains("<oddFooter>&amp;LBy me for ***</oddFooter>"), sheet);
	}
}
