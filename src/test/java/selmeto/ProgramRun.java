/*
 * Runs the compiled program in a separate JVM on target/classes, captures its exit code, stdout
 * and stderr, and remembers the -o path so the output workbook and its zip parts can be read
 * afterwards. The static helpers build inputs: save writes a POI workbook, names defines workbook
 * names, editPart rewrites one zip entry of a saved package; tests call save, then editPart, then
 * run. Each instance is a fixed result; workbook, part and unresolvedRelations read the file at
 * output, so they need a run that passed -o.
 */
package selmeto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Runs the program as users do, in a child process on target/classes, and reads what it wrote.
 */
final class ProgramRun {
	final int exitCode;
	final String out;
	final String err;
	/**
	 * The argument after the last -o that has a following argument, or null when no such -o was
	 * passed.
	 */
	final Path output;

	private ProgramRun(int exitCode, String out, String err, Path output) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
		this.output = output;
	}

	/**
	 * Builds the java command, starts it with separate stdout and stderr pipes, and waits for exit
	 * before returning.
	 */
	static ProgramRun run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		// Uses the same Java installation that runs the tests.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		// A relative path resolved against the working directory, so tests must run from the
		// project root where target/classes exists.
		cmd.add(Paths.get("target", "classes").toAbsolutePath().toString());
		cmd.add("selmeto.Main");
		Path output = null;
		for (int i = 0; i < args.length; i++) {
			cmd.add(args[i]);
			// The bounds check keeps a trailing -o without a value from indexing past the array.
			if ("-o".equals(args[i]) && i + 1 < args.length) {
				output = Paths.get(args[i + 1]);
			}
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
		// Closing stdin gives the child end of input at once, so nothing in it can block waiting
		// for console input.
		p.getOutputStream().close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr is drained on its own thread while this thread reads stdout; reading one pipe
		// after the other could stall the child once the unread pipe's buffer fills, and waitFor
		// would never return.
		Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
		errReader.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int code = p.waitFor();
		// The join ensures every stderr byte is copied before err is turned into a string.
		errReader.join();
		return new ProgramRun(code, out, err.toString(StandardCharsets.UTF_8), output);
	}

	/**
	 * Saves the template and the data beside each other in dir, then runs -s template -r data -o
	 * out.xlsx with the extra arguments.
	 */
	static ProgramRun run(Path dir, XSSFWorkbook template, String data, String... extra) throws Exception {
		Path xlsx = save(template, dir.resolve("template.xlsx"));
		return run(xlsx, data, extra);
	}

	/**
	 * Writes data as data.xml beside the template and sends output to out.xlsx in the same
	 * directory; extra is appended last, so an -o in extra would replace the output path that run
	 * records.
	 */
	static ProgramRun run(Path xlsx, String data, String... extra) throws Exception {
		Path xml = xlsx.resolveSibling("data.xml");
		Files.writeString(xml, data);
		List<String> args = new ArrayList<>(List.of("-s", xlsx.toString(), "-r", xml.toString(), "-o",
				xlsx.resolveSibling("out.xlsx").toString()));
		args.addAll(List.of(extra));
		return run(args.toArray(new String[0]));
	}

	/**
	 * Returns the path so a call can feed straight into run or editPart.
	 */
	static Path save(XSSFWorkbook wb, Path file) throws IOException {
		try (OutputStream os = Files.newOutputStream(file)) {
			wb.write(os);
		}
		return file;
	}

	/**
	 * Defines each pair of name and reference, the reference on Sheet1 unless it names a sheet.
	 */
	static void names(XSSFWorkbook wb, String... nameRefs) {
		for (int i = 0; i < nameRefs.length; i += 2) {
			Name n = wb.createName();
			n.setNameName(nameRefs[i]);
			n.setRefersToFormula(nameRefs[i + 1].contains("!") ? nameRefs[i + 1] : "Sheet1!" + nameRefs[i + 1]);
		}
	}

	/**
	 * Reads the output file anew on each call.
	 */
	XSSFWorkbook workbook() throws IOException {
		try (InputStream is = Files.newInputStream(output)) {
			return new XSSFWorkbook(is);
		}
	}

	/**
	 * The text of a cell on the first sheet: its formula, string or number, "" when absent.
	 */
	static String cell(XSSFWorkbook wb, String address) {
		CellReference ref = new CellReference(address);
		if (wb.getSheetAt(0).getRow(ref.getRow()) == null) {
			return "";
		}
		Cell c = wb.getSheetAt(0).getRow(ref.getRow()).getCell(ref.getCol());
		if (c == null) {
			return "";
		}
		switch (c.getCellType()) {
		case FORMULA:
			return "=" + c.getCellFormula();
		case NUMERIC:
			return Double.toString(c.getNumericCellValue());
		default:
			return c.getStringCellValue();
		}
	}

	/**
	 * A part of the output package as text, or null.
	 */
	String part(String name) throws IOException {
		return part(output, name);
	}

	/**
	 * Opens the zip for each call and decodes the entry as UTF-8.
	 */
	static String part(Path xlsx, String name) throws IOException {
		try (ZipFile zf = new ZipFile(xlsx.toFile())) {
			ZipEntry e = zf.getEntry(name);
			return e == null ? null : new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Targets of the package's relations that name no part in it.
	 */
	List<String> unresolvedRelations() throws IOException {
		List<String> missing = new ArrayList<>();
		try (ZipFile zf = new ZipFile(output.toFile())) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				String name = en.nextElement().getName();
				if (!name.endsWith(".rels")) {
					continue;
				}
				Path base = Paths.get("/" + name).getParent().getParent();
				// part(name) reads the .rels text through a second zip handle on the same output
				// file.
				Matcher m = TARGET.matcher(part(name));
				while (m.find()) {
					String target = base.resolve(m.group(1)).normalize().toString().substring(1);
					if (zf.getEntry(target) == null) {
						missing.add(name + " -> " + m.group(1));
					}
				}
			}
		}
		return missing;
	}

	/**
	 * Captures the quoted value of each Target attribute.
	 */
	private static final Pattern TARGET = Pattern.compile("Target=\"([^\"]+)\"");

	/**
	 * Rewrites one part of a package, or adds it when the edit is given null.
	 */
	static void editPart(Path xlsx, String name, UnaryOperator<String> edit) throws IOException {
		Path tmp = xlsx.resolveSibling(xlsx.getFileName() + ".tmp");
		boolean found = false;
		try (ZipFile zf = new ZipFile(xlsx.toFile());
				ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp))) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				byte[] content = zf.getInputStream(e).readAllBytes();
				if (e.getName().equals(name)) {
					found = true;
					content = edit.apply(new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				}
				// A new ZipEntry carries only the name, so entries are written with the stream's
				// default compression rather than their old settings.
				zos.putNextEntry(new ZipEntry(e.getName()));
				zos.write(content);
			}
			if (!found) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(edit.apply(null).getBytes(StandardCharsets.UTF_8));
			}
		}
		// Runs after both zips are closed by the try block, so the temporary file is complete
		// before it replaces the original.
		Files.move(tmp, xlsx, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Wraps IOException unchecked because the Thread lambda cannot throw checked exceptions; a
	 * failure ends only the reader thread.
	 */
	private static void copy(InputStream is, OutputStream os) {
		try {
			is.transferTo(os);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
