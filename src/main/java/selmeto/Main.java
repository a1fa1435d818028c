/*
 * Turns a sample XLSX/XLSM package and an RVD XML file into an output workbook, driven by
 * command-line flags. The flags are parsed into the shared ParamManager singleton, and then the
 * debug level and picture path are normalised and the two input files are checked as readable.
 * After that, ZipUtil unpacks the sample, a Workbook loads the unpacked package into the static
 * RVDReader.wb, and RVDReader fills it from the RVD stream. Finally the workbook is saved back
 * into the package and ZipUtil zips it to the output path. Any argument or file error prints a
 * message and exits with -1.
 */
package selmeto;

import selmeto.excel.Workbook;
import selmeto.param.ParamManager;
import selmeto.xmlreader.RVDReader;
import selmeto.ziputil.ZipUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class parses the parameters and print out the messages.
 * From here it starts the functional modules and methods as well.
 */
public class Main {
    /**
     * Pattern for the timestamp printed at the start of the run.
     */
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    /**
     * Appended to every argument error message before the process exits.
     */
    public static final String USAGE = "\n\nUsage: java -jar bplxlsrm.jar { [-s sample] [-r rvd] [-o output] [-p picturepath] [-w watermark] [-u usg] [-d debuglevel] }\n\n"
            + "Options:\n"
            + "-s \t absolute path of the sample (view) file (mandatory)\n"
            + "-r \t absolute path of the rvd file (mandatory)\n"
            + "-o \t absolute path of the output file (mandatory)\n"
            + "-p \t absolute path of the picture directory (optional)\n"
            + "-u \t set of user groups (optional)\n"
            + "-d \t debug level (0-2) (optional)\n"
            + "-w \t watermark, mandatorily the last parameter (optional)\n"
            + "\nExamples:\n"
            + "\tjava -Xmx1000M -Xms900M -jar bplxlsrm.jar -s \"c:/xls/pictest.xlsx\" -r \"c:/xls/pictest.xml\" -o \"c:/xls/pictest_output.xlsx\" -p \"c:/uj/pics\" -d 1\n"
            + "\tjava -Xmx500M  -Xms400M -jar bplxlsrm.jar -s \"c:/xls/test1.xlsx\" -r \"c:/xls/test1.xml\" -o \"c:/xls/test1_output.xlsx\"\n" + "\n\n";
    public static final String INTRO = "\n\n" + "--------------------------------------------------------------------------------\n"
            + "BPL Excel ReportMaker: an application that make an MSEXCEL 2007 XLSX/XLSM file\n"
            + "from a BPL XML RVD data and from an MSEXCEL XLSX/XLSM file.\n"
            + "\n"
            + "v2.41  (C) 2009-2014 Example Software Ltd., EU - Hungary\n"
            + "--------------------------------------------------------------------------------\n";

    /**
     *  The main static method.
     *
     * @param args      the list of parameters
     */
    public static void main(String[] args) {
        System.out.println(INTRO);
        long startTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        System.out.println(sdf.format(cal.getTime()) + " Process has started.\n");

        // Holds the flag letter whose value is expected next; it is reset to null once that value
        // is stored.
        String lastType = null;
        for (int i = 0; i < args.length; i++) {
            String param = args[i];
            // Arguments are read by position, so even indexes must be flags and odd indexes are
            // their values. Because -w takes no value, it shifts this parity, and a flag placed
            // after it would be read as a value. This is why the usage text demands -w last; for
            // example "-o out -w" parses cleanly.
            if (i % 2 == 0) {
                if (param.startsWith("-")) {
                    lastType = param.substring(1);
                    // -w is a switch, so its property is set to "1" at once and no value is
                    // awaited.
                    if ("w".equals(lastType)) {
                        String pn = ParamManager.getManager().types.get(lastType);
                        ParamManager.getManager().setProperty(pn, "1");
                        lastType = null;
                    }
                } else {
                    System.err.println("Wrong command: " + param + "!" + USAGE);
                    System.exit(-1);
                }
            } else {
                // The flag letter is mapped to a property name through ParamManager's types table,
                // and a letter it does not know stops the run.
                String pn = ParamManager.getManager().types.get(lastType);
                if (pn == null) {
                    System.err.println("Wrong argument (-" + lastType + ")!" + USAGE);
                    System.exit(-1);
                } else {
                    ParamManager.getManager().setProperty(pn, param);
                    lastType = null;
                }
            }
        }

        // Stops with the usage text when ParamManager rejects the collected set of properties.
        if (!ParamManager.getManager().checkProperties()) {
            System.err.println("Wrong arguments!\n" + USAGE);
            System.exit(-1);
        }

        int debugLevel = 0;
        // A missing or non-numeric debug level throws here, and the property is then rewritten to
        // "0" so that the second parse further down cannot fail.
        try {
            debugLevel = Integer.parseInt(ParamManager.getManager().getProperty("debugLevel"));
        } catch (Exception ex) {
            System.err.println("Wrong debug level (" + ParamManager.getManager().getProperty("debugLevel")
                    + ")! Debug level is set to 0!");
            debugLevel = 0;
            ParamManager.getManager().setProperty("debugLevel", "0");
        }
        // A number outside 0-2, for example 5, only has its property reset to "0". The local
        // variable keeps 5 but is not read again.
        if (debugLevel > 2 || debugLevel < 0) {
            System.err.println("Wrong debug level (" + ParamManager.getManager().getProperty("debugLevel")
                    + ")! Debug level is set to 0!");
            ParamManager.getManager().setProperty("debugLevel", "0");
        }
        // The picture path is optional and defaults to an empty string, so getProperty returns
        // non-null for it.
        if (ParamManager.getManager().getProperty("picpath") == null) {
            ParamManager.getManager().setProperty("picpath", "");
        }

        //input files
        String viewFile = ParamManager.getManager().getProperty("view");
        String rvdFile = ParamManager.getManager().getProperty("rvd");

        // Both inputs must be openable before any unpacking starts, and checkFile exits the
        // process otherwise.
        checkFile(viewFile);
        checkFile(rvdFile);
        ParamManager.getManager().setUSGVisible();
        //Extract the files from the package
        ZipUtil zipUtil = new ZipUtil(viewFile);

        //Load the view into the memory
        RVDReader.wb = new Workbook();
        // The workbook sits in the static RVDReader.wb, which parseXMLStream fills next, so it has
        // to be created and loaded first.
        RVDReader.wb.loadFromPackage();

        RVDReader.parseXMLStream(rvdFile);
        // The modified workbook is written back into the unpacked package before that package is
        // zipped.
        RVDReader.wb.savePackage();

        // The property is parsed again here, and the checks above have left it as a whole number
        // from 0 to 2.
        if (Integer.parseInt(ParamManager.getManager().getProperty("debugLevel")) >= 0) {
            System.out.println("Saving file: " + ParamManager.getManager().getProperty("output"));
        }
        // Packs the extracted and modified files into the output archive named by the -o flag.
        zipUtil.createZipFile(ParamManager.getManager().getProperty("output"));

        long estimatedTime = System.currentTimeMillis() - startTime;
        System.out.println("\nProcess end. Duration: " + estimatedTime + "ms");

        System.out.println("\n\n");
    }

    /**
     * Opens the file only to prove it is readable and closes it at once; any failure prints the
     * name and exits with -1. Since the not-found branch exits, fr is always non-null when it is
     * wrapped.
     */
    private static void checkFile(String filename) {
        try {
            FileReader fr = null;
            try {
                fr = new FileReader(filename);
            } catch (FileNotFoundException e) {
                System.err.println("Cannot read " + filename);
                System.exit(-1);
            }
            BufferedReader br = new BufferedReader(fr);
            br.close();
        } catch (IOException e) {
            System.err.println("Cannot read " + filename);
            System.exit(-1);
        }
    }

}
