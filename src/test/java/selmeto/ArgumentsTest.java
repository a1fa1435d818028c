/*
 * Runs the program through ProgramRun and checks its exit code and what it prints to its error and
 * output streams. The cases are bad argument lists, input and output files the program cannot use,
 * and debug levels. Each failing case expects exit code 255.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J11 arguments.
 */
class ArgumentsTest {
	@TempDir
	Path dir;

	@Test
	void missingUnknownOrMisplacedOptionsPrintUsageAndExit255() throws Exception {
		// The -o option is missing, so the argument list is incomplete.
		ProgramRun missing = ProgramRun.run("-s", "a.xlsx", "-r", "a.xml");
		assertEquals(255, missing.exitCode);
		assertTrue(missing.err.contains("Wrong arguments!") && missing.err.contains("Usage: java -jar bplxlsrm.jar"),
				missing.err);

		ProgramRun unknown = ProgramRun.run("-s", "a.xlsx", "-x", "y", "-r", "a.xml", "-o", "b.xlsx");
		assertEquals(255, unknown.exitCode);
		assertTrue(unknown.err.contains("Wrong argument (-x)!"), unknown.err);

		// A value with no flag in front of it is reported as a wrong command.
		ProgramRun noFlag = ProgramRun.run("a.xlsx", "-s");
		assertEquals(255, noFlag.exitCode);
		assertTrue(noFlag.err.contains("Wrong command: a.xlsx!"), noFlag.err);
	}

	@Test
	void unreadableInputOrUnwritableOutputIsReported() throws Exception {
		Path data = Files.writeString(dir.resolve("data.xml"), "<root/>");
		Path template = dir.resolve("nothere.xlsx");

		ProgramRun run = ProgramRun.run("-s", template.toString(), "-r", data.toString(), "-o",
				dir.resolve("out.xlsx").toString());

		assertEquals(255, run.exitCode);
		assertTrue(run.err.contains("Cannot read " + template), run.err);

		XSSFWorkbook wb = new XSSFWorkbook();
		wb.createSheet("Sheet1");
		// This overload leaves template.xlsx and data.xml in dir, and later steps reuse the
		// written template. The unclosed element makes the data file unparsable.
		ProgramRun broken = ProgramRun.run(dir, wb, "<root><f_a>");
		assertEquals(255, broken.exitCode, "a malformed data file ends the run");
		assertTrue(broken.err.contains("File Read Error: " + dir.resolve("data.xml")), broken.err);

		byte[] zip = Files.readAllBytes(dir.resolve("template.xlsx"));
		// Starts 40 bytes past the first place the entry name appears in the raw zip bytes. XOR
		// with 0x55 changes each of the next 20 bytes, so reading that entry fails.
		int entry = new String(zip, StandardCharsets.ISO_8859_1).indexOf("docProps/app.xml") + 40;
		for (int i = entry; i < entry + 20; i++) {
			zip[i] ^= 0x55;
		}
		Path corrupt = Files.write(dir.resolve("corrupt.xlsx"), zip);
		// The previous run left malformed XML in data.xml, so it is reset and only the template is
		// at fault.
		Files.writeString(data, "<root/>");
		ProgramRun damaged = ProgramRun.run("-s", corrupt.toString(), "-r", data.toString(), "-o",
				dir.resolve("out.xlsx").toString());
		assertEquals(255, damaged.exitCode, "a damaged entry ends the run");
		assertTrue(damaged.err.contains("can't read " + corrupt), damaged.err);

		// The parent directories of the output path do not exist.
		ProgramRun unwritable = ProgramRun.run("-s", dir.resolve("template.xlsx").toString(), "-r", data.toString(),
				"-o", dir.resolve("no/such/dir/out.xlsx").toString());
		assertEquals(255, unwritable.exitCode, "an output that cannot be written ends the run");
	}

	@Test
	void debugLevelsPrintProgressAndABadLevelFallsBackToZero() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		wb.createSheet("Sheet1").createRow(1).createCell(0).setCellValue("unused");
		ProgramRun.names(wb, "_bplver.none", "$2:$2", "_bplsng.none.f_x", "$A$2");

		// Level 7 is out of range, so the run still succeeds at level 0, which prints no progress
		// lines.
		ProgramRun bad = ProgramRun.run(dir, wb, "<root/>", "-d", "7");
		assertEquals(0, bad.exitCode, bad.err);
		assertTrue(bad.err.contains("Wrong debug level (7)! Debug level is set to 0!"), bad.err);
		assertFalse(bad.out.contains("Sheet1 started"), bad.out);

		// With no records, the one-row block on row 2 is deleted. Level 1 prints only the count,
		// and level 2 adds a line for each deleted row.
		ProgramRun one = ProgramRun.run(dir, wb, "<root/>", "-d", "1");
		assertTrue(one.out.contains("Sheet1 started") && one.out.contains("Number of deleted rows: 1"), one.out);
		assertFalse(one.out.contains("row deleted"), one.out);

		ProgramRun two = ProgramRun.run(dir, wb, "<root/>", "-d", "2");
		assertTrue(two.out.contains("2. row deleted"), two.out);
	}
}
