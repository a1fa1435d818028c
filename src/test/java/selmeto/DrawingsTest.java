/*
 * Builds templates with Apache POI, runs the program on them through ProgramRun, and checks the
 * written parts as raw XML text. The first checks are pictures given as file paths in the data and
 * template pictures moved or copied with their blocks. Chart series references rebuilt for
 * inserted rows come next, and the last check is the watermark added with -w. The anchors helper
 * reduces each drawing to one line per anchor, so the position checks compare plain strings.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5 pictures from data, J6 template pictures, J7 charts and J8 watermark.
 */
class DrawingsTest {
	@TempDir
	Path dir;

	/**
	 * Writes a solid 120 x 80 JPEG. Parent directories are created so that names such as
	 * "pics/Blue.jpeg" work.
	 */
	private Path jpeg(String name, Color color) throws Exception {
		BufferedImage im = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 120, 80);
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		ImageIO.write(im, "jpeg", file.toFile());
		return file;
	}

	/**
	 * Each anchor element of a drawing with the numbers of its from (or pos) and ext, in order.
	 */
	private static List<String> anchors(String drawing) {
		List<String> res = new ArrayList<>();
		// The backreference makes the closing tag match the opening one, and the lazy body stops
		// at the first such closing tag. Without DOTALL, an anchor element is only found when it
		// has no line break inside.
		Matcher m = Pattern.compile("<xdr:(\\w+Anchor)[^>]*>(.*?)</xdr:\\1>").matcher(drawing);
		while (m.find()) {
			String a = m.group(2);
			// Absolute anchors report xdr:pos x,y. The others report the col,row of xdr:from.
			String pos = a.contains("<xdr:pos") ? first(a, "<xdr:pos x=\"(\\d+)\" y=\"(\\d+)\"")
					: first(a, "<xdr:from><xdr:col>(\\d+)</xdr:col>.*?<xdr:row>(\\d+)</xdr:row>");
			String to = a.contains("<xdr:to>") ? " to " + first(a, "<xdr:to><xdr:col>(\\d+)</xdr:col>.*?<xdr:row>(\\d+)</xdr:row>") : "";
			// Only the anchor's own xdr:ext matches; a picture's a:ext inside a two-cell anchor
			// does not, so two-cell anchors get no ext part.
			String ext = a.contains("<xdr:ext") ? " ext " + first(a, "<xdr:ext cx=\"(\\d+)\" cy=\"(\\d+)\"") : "";
			res.add(m.group(1) + " " + pos + to + ext);
		}
		return res;
	}

	private static String first(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// A missing pattern fails the test and prints the anchor text.
		assertTrue(m.find(), s);
		return m.group(1) + "," + m.group(2);
	}

	/**
	 * Four records use three ways of naming a file: an absolute path, a name after "!" looked up
	 * in the -p directory, a .jpg file and a file that does not exist. Only the first two end up
	 * as pictures.
	 */
	@Test
	void picturesFromDataAreEmbeddedAtTheirCells() throws Exception {
		Path red = jpeg("red.jpeg", Color.RED);
		Path pics = jpeg("pics/Blue.jpeg", Color.BLUE).getParent();
		Path green = jpeg("green.jpg", Color.GREEN);
		XSSFWorkbook wb = new XSSFWorkbook();
		Row r = wb.createSheet("Sheet1").createRow(2);
		// The text in C3 holds the width directive that sets the picture size checked below.
		r.createCell(2).setCellValue("%%width=60%%");
		ProgramRun.names(wb, "_bplver.rec", "$A$3:$C$3", "_bplsng.rec.f_name", "$A$3", "_bplsng.rec.f_pic._pic_clr",
				"$C$3");
		Path missing = dir.resolve("missing.jpeg");

		ProgramRun run = ProgramRun.run(dir, wb, "<root>"
				+ "<rec><f_name bt=\"CHR\">Red</f_name><f_pic bt=\"CHR\">" + red + "</f_pic></rec>"
				+ "<rec><f_name bt=\"CHR\">Blue</f_name><f_pic bt=\"CHR\">!Blue.jpeg</f_pic></rec>"
				+ "<rec><f_name bt=\"CHR\">Green</f_name><f_pic bt=\"CHR\">" + green + "</f_pic></rec>"
				+ "<rec><f_name bt=\"CHR\">Gone</f_name><f_pic bt=\"CHR\">" + missing + "</f_pic></rec></root>",
				"-p", pics.toString());

		assertEquals(0, run.exitCode, run.err);
		assertTrue(run.err.contains("File not found: " + missing), run.err);
		// The test expects this part name for the new drawing of a sheet that had none.
		String drawing = run.part("xl/drawings/drawing661.xml");
		// 60 px wide, 40 px high as the 120 x 80 image, at 9525 EMU a pixel.
		assertEquals(List.of("oneCellAnchor 2,2 ext 571500,381000", "oneCellAnchor 2,3 ext 571500,381000"),
				anchors(drawing));
		assertNotNull(run.part("xl/media/red.jpeg"));
		assertNotNull(run.part("xl/media/Blue.jpeg"));
		assertTrue(run.err.contains("Only .jpeg files"), "a .jpg is reported and left out, not shown as another");
		assertTrue(run.part("[Content_Types].xml").contains("Extension=\"jpeg\""));
		assertTrue(run.part("[Content_Types].xml").contains("/xl/drawings/drawing661.xml"));
		// Every relation target written must exist in the package.
		assertEquals(List.of(), run.unresolvedRelations());
		XSSFWorkbook out = run.workbook();
		assertEquals(2, out.getSheetAt(0).getDrawingPatriarch().getShapes().size());
		assertEquals("", ProgramRun.cell(out, "C3"), "the cell does not keep the path");
	}

	@Test
	void templatePicturesMoveAndRepeatWithTheirBlock() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(2);
		s.createRow(5).createCell(0).setCellValue("Below");
		ProgramRun.names(wb, "_bplver.rec", "$A$3:$E$4", "_bplsng.rec.f_name", "$A$3");
		int pic = wb.addPicture(Files.readAllBytes(jpeg("red.jpeg", Color.RED)), Workbook.PICTURE_TYPE_JPEG);
		XSSFDrawing d = s.createDrawingPatriarch();
		// Spans D3 to E4, inside the two-row block A3:E4.
		XSSFClientAnchor inBlock = new XSSFClientAnchor(0, 0, 0, 0, 3, 2, 4, 3);
		d.createPicture(inBlock, pic);
		XSSFClientAnchor oneCell = new XSSFClientAnchor(0, 0, 0, 0, 1, 5, 2, 6);
		// POI saves these as two-cell anchors with editAs "oneCell" or "absolute".
		// DrawingContainer turns such pictures into one-cell and absolute anchors, which the
		// expected list shows.
		oneCell.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
		d.createPicture(oneCell, pic);
		XSSFClientAnchor absolute = new XSSFClientAnchor(0, 0, 0, 0, 7, 0, 8, 1);
		absolute.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
		XSSFPicture abs = d.createPicture(absolute, pic);
		// The offset written into the picture's transform becomes the xdr:pos of the absolute
		// anchor.
		abs.getCTPicture().getSpPr().getXfrm().getOff().setX(5000000L);
		abs.getCTPicture().getSpPr().getXfrm().getOff().setY(100000L);
		wb.createSheet("Sheet2").createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 3, 2, 4, 3), pic);

		ProgramRun run = ProgramRun.run(dir, wb, "<root><rec><f_name bt=\"CHR\">One</f_name></rec>"
				+ "<rec><f_name bt=\"CHR\">Two</f_name></rec><rec><f_name bt=\"CHR\">Three</f_name></rec></root>");

		assertEquals(0, run.exitCode, run.err);
		// The block is two rows high, so three records put the block picture at rows 2, 4 and 6.
		// Everything below moves down by the 4 inserted rows: the one-cell picture goes from row 5
		// to row 9, and "Below" goes from A6 to A10.
		assertEquals(List.of("twoCellAnchor 3,2 to 4,3", "twoCellAnchor 3,4 to 4,5", "twoCellAnchor 3,6 to 4,7",
				"oneCellAnchor 1,9 ext 533400,190500", "absoluteAnchor 5000000,100000 ext 533400,190500"),
				anchors(run.part("xl/drawings/drawing1.xml")));
		assertEquals(List.of("twoCellAnchor 3,2 to 4,3"), anchors(run.part("xl/drawings/drawing2.xml")),
				"a block on Sheet1 leaves Sheet2's picture alone");
		assertEquals("Below", ProgramRun.cell(run.workbook(), "A10"));

		wb = new XSSFWorkbook();
		s = wb.createSheet("Sheet1");
		s.createRow(1);
		// Nested blocks: grp spans rows 1 to 3 and rec spans rows 2 to 3. The picture lies inside
		// rec.
		ProgramRun.names(wb, "_bplver.grp", "$A$1:$E$3", "_bplver.grp.rec", "$A$2:$E$3", "_bplsng.grp.rec.f_name",
				"$A$2");
		pic = wb.addPicture(Files.readAllBytes(jpeg("red.jpeg", Color.RED)), Workbook.PICTURE_TYPE_JPEG);
		s.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 3, 1, 4, 2), pic);
		Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
		link.setAddress("notes.txt");
		s.getRow(1).createCell(0).setHyperlink(link);

		run = ProgramRun.run(dir, wb, "<root><grp><rec><f_name bt=\"CHR\">One</f_name></rec>"
				+ "<rec><f_name bt=\"CHR\">Two</f_name></rec><rec><f_name bt=\"CHR\">Three</f_name></rec></grp></root>");

		assertEquals(0, run.exitCode, run.err);
		// Each extra record inserts 2 rows, so the copies start at rows 1, 3 and 5.
		assertEquals(List.of("twoCellAnchor 3,1 to 4,2", "twoCellAnchor 3,3 to 4,4", "twoCellAnchor 3,5 to 4,6"),
				anchors(run.part("xl/drawings/drawing1.xml")), "copied with the innermost block");
		// A file hyperlink with a plain relative target must stay an external relation with the
		// same target.
		assertTrue(run.part("xl/worksheets/_rels/sheet1.xml.rels").matches(
				".*Target=\"notes.txt\" TargetMode=\"External\".*"), "a bare target is kept as it was");
	}

	private static XSSFWorkbook chartTemplate(String block, String[] names, int chartRow, ChartTypes type) {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		// Row 3 holds a sample record ("sample", 5) for the chart's category and value references
		// to point at.
		s.createRow(0).createCell(0).setCellValue(block);
		Row r = s.createRow(2);
		r.createCell(0).setCellValue("sample");
		r.createCell(1).setCellValue(5);
		ProgramRun.names(wb, names);
		chart(s, type, null, "A3", "B3", chartRow);
		return wb;
	}

	/**
	 * A chart with one series, drawn from the given row down, as a spreadsheet program saves it.
	 */
	private static XSSFChart chart(XSSFSheet s, ChartTypes type, String tx, String cat, String val, int row) {
		XSSFDrawing d = s.createDrawingPatriarch();
		// The chart covers columns 3 to 8 and rows row to row+5.
		XSSFChart ch = d.createChart(d.createAnchor(0, 0, 0, 0, 3, row, 8, row + 5));
		XDDFChartData data = ch.createData(type, ch.createCategoryAxis(AxisPosition.BOTTOM),
				ch.createValueAxis(AxisPosition.LEFT));
		XDDFChartData.Series ser = data.addSeries(
				XDDFDataSourcesFactory.fromStringCellRange(s, CellRangeAddress.valueOf(cat)),
				XDDFDataSourcesFactory.fromNumericCellRange(s, CellRangeAddress.valueOf(val)));
		if (tx != null) {
			ser.setTitle(null, new CellReference(tx));
		}
		ch.plot(data);
		// Line charts get markers. Bar charts get a gap width and lose the series title, so their
		// XML has both ser and gapWidth.
		if (type == ChartTypes.LINE) {
			ch.getCTChart().getPlotArea().getLineChartArray(0).addNewMarker().setVal(true);
		} else {
			((XDDFBarChartData)data).setGapWidth(150);
			ch.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).unsetTx();
		}
		return ch;
	}

	@Test
	void chartSeriesReadTheInsertedData() throws Exception {
		XSSFWorkbook wb = chartTemplate("Fruit", new String[] { "_bplver.rec", "$A$3:$B$3", "_bplsng.rec.f_name",
				"$A$3", "_bplsng.rec.f_qty", "$B$3", "_bplrxy.rec.f_name", "$A$3", "_bplrxy.rec.f_qty", "$B$3" }, 1, ChartTypes.LINE);
		chart(wb.createSheet("Sheet2"), ChartTypes.LINE, null, "A1", "B1", 10);

		ProgramRun run = ProgramRun.run(dir, wb, RepeatTest.FRUITS);

		assertEquals(0, run.exitCode, run.err);
		String chart = run.part("xl/charts/chart1.xml");
		// FRUITS fills rows 3 to 5, so each reference becomes a list of those three cells. The
		// cached values of the template row are removed.
		assertTrue(chart.contains("<c:cat><c:strRef><c:f>(Sheet1!A3,Sheet1!A4,Sheet1!A5)</c:f></c:strRef></c:cat>"), chart);
		assertTrue(chart.contains("<c:val><c:numRef><c:f>(Sheet1!B3,Sheet1!B4,Sheet1!B5)</c:f></c:numRef></c:val>"), chart);
		assertFalse(chart.contains("sample"), "cached sample values are gone");
		assertEquals(List.of("twoCellAnchor 3,10 to 8,15"), anchors(run.part("xl/drawings/drawing2.xml")),
				"rows inserted on Sheet1 leave Sheet2's chart in place");

		// Stores the categories as a number reference in the saved template and runs again, so
		// that kind of reference is rebuilt as well.
		ProgramRun.editPart(dir.resolve("template.xlsx"), "xl/charts/chart1.xml", c -> c.replaceAll(
				"<c:cat><c:strRef>(.*?)</c:strRef></c:cat>", "<c:cat><c:numRef>$1</c:numRef></c:cat>"));
		run = ProgramRun.run(dir.resolve("template.xlsx"), RepeatTest.FRUITS);

		assertEquals(0, run.exitCode, run.err);
		assertTrue(run.part("xl/charts/chart1.xml").contains(
				"<c:cat><c:numRef><c:f>(Sheet1!A3,Sheet1!A4,Sheet1!A5)</c:f>"), "a number category is rebuilt too");
	}

	@Test
	void laterSeriesLookTheirXValuesUpInTheFirstSeries() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(1).setCellValue("name");
		Row r = s.createRow(1);
		r.createCell(1).setCellValue("x");
		r.createCell(2).setCellValue(0);
		// Each series has a title cell in B1 and a point row B2:C2 whose cells feed the chart. The
		// second series is placed two columns to the right.
		ProgramRun.names(wb, "_bplhor.s", "$B$1:$C$2", "_bplsng.s.f_n", "$B$1", "_bplser.s.f_n", "$B$1",
				"_bplver.s.p._ismin", "$B$2:$C$2", "_bplsng.s.p.f_c", "$B$2", "_bplrxy.s.p.f_c", "$B$2",
				"_bplsng.s.p.f_v", "$C$2", "_bplrxy.s.p.f_v", "$C$2");
		chart(s, ChartTypes.LINE, "B1", "B2", "C2", 5);
		String north = "<s><f_n bt=\"CHR\">North</f_n><p><f_c bt=\"CHR\">Jan</f_c><f_v>1</f_v></p>"
				+ "<p><f_c bt=\"CHR\">Feb</f_c><f_v>2</f_v></p></s>";

		ProgramRun run = ProgramRun.run(dir, wb, "<root>" + north + "<s><f_n bt=\"CHR\">South</f_n><p><f_c bt=\"CHR\">"
				+ "Jan</f_c><f_v>5</f_v></p><p><f_c bt=\"CHR\">Feb</f_c><f_v>6</f_v></p></s></root>");

		assertEquals(0, run.exitCode, run.err);
		List<String> refs = new ArrayList<>();
		Matcher m = Pattern.compile("<c:f>([^<]*)</c:f>").matcher(run.part("xl/charts/chart1.xml"));
		while (m.find()) {
			refs.add(m.group(1));
		}
		// Title, categories and values for North, then the same for South two columns over.
		// Inserted rows come first in each list and the template row comes last.
		assertEquals(List.of("Sheet1!B1", "(Sheet1!B3,Sheet1!B2)", "(Sheet1!C3,Sheet1!C2)", "Sheet1!D1",
				"(Sheet1!D3,Sheet1!D2)", "(Sheet1!E3,Sheet1!E2)"), refs);

		// South's Mar has no match among North's categories, so the run ends with 255.
		run = ProgramRun.run(dir.resolve("template.xlsx"), "<root>" + north + "<s><f_n bt=\"CHR\">South</f_n><p><f_c bt="
				+ "\"CHR\">Jan</f_c><f_v>5</f_v></p><p><f_c bt=\"CHR\">Mar</f_c><f_v>6</f_v></p></s></root>");

		assertEquals(255, run.exitCode);
		assertTrue(run.err.contains("X-value (Mar) doesn't exist in former datarows"), run.err);
	}

	@Test
	void barChartSeriesStandWhereTheTemplatesSeriesStood() throws Exception {
		XSSFWorkbook wb = chartTemplate("Fruit", new String[] { "_bplver.pt", "$A$3:$B$3", "_bplsng.pt.f_name",
				"$A$3", "_bplsng.pt.f_qty", "$B$3", "_bplrxy.pt.f_name", "$A$3", "_bplrxy.pt.f_qty", "$B$3" }, 5, ChartTypes.BAR);

		ProgramRun run = ProgramRun.run(dir, wb, RepeatTest.FRUITS.replace("rec>", "pt>"));

		assertEquals(0, run.exitCode, run.err);
		String chart = run.part("xl/charts/chart1.xml");
		// The rebuilt ser elements must come before gapWidth inside barChart, where the template's
		// series stood, rather than at the end of the element.
		assertTrue(chart.matches("(?s).*<c:barChart>.*<c:ser>.*</c:ser><c:gapWidth .*"), chart);
		assertTrue(chart.contains("<c:f>(Sheet1!B3,Sheet1!B4,Sheet1!B5)</c:f>"), chart);
	}

	@Test
	void chartInRepeatedBlockGetsItsOwnPartPerCopy() throws Exception {
		XSSFWorkbook wb = chartTemplate("Group", new String[] { "_bplver.grp", "$A$1:$I$6", "_bplver.grp.rec",
				"$A$3:$B$3", "_bplsng.grp.rec.f_name", "$A$3", "_bplsng.grp.rec.f_qty", "$B$3", "_bplrxy.grp.rec.f_name",
				"$A$3", "_bplrxy.grp.rec.f_qty", "$B$3" }, 0, ChartTypes.LINE);

		ProgramRun run = ProgramRun.run(dir, wb, "<root><grp>"
				+ "<rec><f_name bt=\"CHR\">Apple</f_name><f_qty>3</f_qty></rec>"
				+ "<rec><f_name bt=\"CHR\">Banana</f_name><f_qty>5</f_qty></rec></grp><grp>"
				+ "<rec><f_name bt=\"CHR\">Cherry</f_name><f_qty>7</f_qty></rec>"
				+ "<rec><f_name bt=\"CHR\">Date</f_name><f_qty>9</f_qty></rec></grp></root>");

		assertEquals(0, run.exitCode, run.err);
		String drawing = run.part("xl/drawings/drawing1.xml");
		List<String> ids = new ArrayList<>();
		Matcher m = Pattern.compile("<c:chart [^>]*r:id=\"(rId\\d+)\"").matcher(drawing);
		while (m.find()) {
			ids.add(m.group(1));
		}
		// The second group's copy gets its own frame pointing at rId1661. The relation targets
		// chart1661.xml, and the content types list that part.
		assertEquals(List.of("rId1", "rId1661"), ids);
		String rels = run.part("xl/drawings/_rels/drawing1.xml.rels");
		assertTrue(rels.contains("Id=\"rId1661\" Target=\"../charts/chart1661.xml\""), rels);
		assertTrue(run.part("[Content_Types].xml").contains("PartName=\"/xl/charts/chart1661.xml\""));
		assertEquals(List.of(), run.unresolvedRelations());
		assertTrue(run.part("xl/charts/chart1.xml").contains("<c:f>(Sheet1!A3,Sheet1!A4)</c:f>"));
		// The group spans 6 rows and its first record adds a row, so the second group starts at
		// row 8 and its records fill A10 and A11.
		assertTrue(run.part("xl/charts/chart1661.xml").contains("<c:f>(Sheet1!A10,Sheet1!A11)</c:f>"));
		assertEquals("Cherry", ProgramRun.cell(run.workbook(), "A10"));

		// Here grp sits inside a block called all. The chart is still copied per grp, the
		// innermost block holding it.
		wb = chartTemplate("Group", new String[] { "_bplver.all", "$A$1:$I$7", "_bplver.all.grp", "$A$1:$I$6",
				"_bplver.all.grp.rec", "$A$3:$B$3", "_bplsng.all.grp.rec.f_name", "$A$3", "_bplsng.all.grp.rec.f_qty",
				"$B$3", "_bplrxy.all.grp.rec.f_name", "$A$3", "_bplrxy.all.grp.rec.f_qty", "$B$3" }, 0, ChartTypes.LINE);

		run = ProgramRun.run(dir, wb, "<root><all><grp><rec><f_name bt=\"CHR\">Apple</f_name><f_qty>3</f_qty></rec>"
				+ "</grp><grp><rec><f_name bt=\"CHR\">Cherry</f_name><f_qty>7</f_qty></rec></grp></all></root>");

		assertEquals(0, run.exitCode, run.err);
		assertNotNull(run.part("xl/charts/chart1661.xml"), "a chart is copied with the innermost block holding it");
	}

	@Test
	void watermarkGoesIntoEveryPageHeader() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet("Sheet1");
		wb.createSheet("Sheet2").createRow(0).createCell(0).setCellValue("second");
		s.createRow(0);
		// The left section already has text, so the picture code is appended as a centre section
		// and the left text stays.
		s.getHeader().setLeft("Left text");
		int pic = wb.addPicture(Files.readAllBytes(jpeg("red.jpeg", Color.RED)), Workbook.PICTURE_TYPE_JPEG);
		s.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 3, 2, 4, 3), pic);
		ProgramRun.names(wb, "_bplsng.f_name", "$A$1");
		String data = "<root><f_name bt=\"CHR\">first</f_name></root>";

		ProgramRun run = ProgramRun.run(dir, wb, data, "-w");

		assertEquals(0, run.exitCode, run.err);
		// Each sheet, the empty Sheet2 too, gets a legacyDrawingHF as the worksheet's last child
		// and a relation numbered after its sheet id. It also gets its own VML drawing with the
		// centre-header shape and its own image part.
		for (int id = 1; id <= 2; id++) {
			String sheet = run.part("xl/worksheets/sheet" + id + ".xml");
			assertTrue(sheet.matches(".*<legacyDrawingHF[^>]* r:id=\"rId99" + id + "\"/></worksheet>"), sheet);
			assertTrue(sheet.matches(".*<oddHeader>[^<]*&amp;C&amp;G[^<]*</oddHeader>.*"), sheet);
			assertTrue(run.part("xl/worksheets/_rels/sheet" + id + ".xml.rels")
					.contains("Id=\"rId99" + id + "\" Target=\"../drawings/vmlDrawing99" + id + ".vml\""));
			assertTrue(run.part("xl/drawings/vmlDrawing99" + id + ".vml").contains("id=\"CH\""));
			assertNotNull(run.part("xl/media/image99" + id + ".png"));
		}
		assertTrue(run.part("xl/worksheets/sheet1.xml").contains("&amp;LLeft text"));
		// The relation to the sheet's existing picture drawing is kept next to the new one.
		assertTrue(run.part("xl/worksheets/_rels/sheet1.xml.rels").contains("../drawings/drawing1.xml"));
		String types = run.part("[Content_Types].xml");
		// Two sheets still give exactly one vml and one png default entry, because an existing
		// extension is not added again.
		assertEquals(1, types.split("Extension=\"vml\"").length - 1);
		assertEquals(1, types.split("Extension=\"png\"").length - 1);
		assertEquals(List.of(), run.unresolvedRelations());
		assertEquals("second", run.workbook().getSheet("Sheet2").getRow(0).getCell(0).getStringCellValue());

		// The same template without -w gets no watermark parts.
		run = ProgramRun.run(dir, wb, data);

		assertFalse(run.part("xl/worksheets/sheet2.xml").contains("legacyDrawingHF"));
		assertNull(run.part("xl/drawings/vmlDrawing992.vml"));
	}
}
