/*
 * Reads a spreadsheet package through ZipUtil and builds the in-memory model: sheets keyed by
 * name, and named ranges taken from defined names that start with "_bpl". loadFromPackage links
 * ranges into parent/child trees by name prefix and by position, and attaches pictures, diagrams,
 * conditional formats and merge cells to the innermost range that encloses them. It then
 * initializes every range and removes the calculation chain from the package. savePackage later
 * writes every sheet back into the package. The constructor stores each new instance in a static
 * field, which the static shiftReferences and parts of loading read back through getInstance.
 */
package selmeto.excel;

import selmeto.condition.Condition;
import selmeto.condition.ConditionalFormat;
import selmeto.formula.FormulaManager;
import selmeto.param.ParamManager;
import selmeto.xmlreader.DOMHelper;
import selmeto.ziputil.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Workbook {
  /**
   * Package entry that is parsed into document and rewritten once calcMode has been removed.
   */
  private final String FILENAME = "xl/workbook.xml";

  /**
   * Stays true until loadFromPackage has called initRange on every range, then turns false; it is
   * static, so it is shared by all instances.
   */
  public static boolean init = true;

  /**
   * Parsed workbook.xml used for defined names and the sheet list; the calcPr edit works on a
   * fresh parse, so this tree keeps calcMode.
   */
  public Document document;

  /**
   * Scratch DOM reused in turn for the content types, workbook.xml and relationship edits; each
   * one is serialized back into the package before the next parse replaces it.
   */
  private Document tempDoc;

  /**
   * The most recently constructed Workbook; getInstance and the static methods go through it.
   */
  private static Workbook workbook;
  /**
   * Sheets keyed by the name attribute of each sheet element in workbook.xml.
   */
  public HashMap<String, Sheet> sheets = new HashMap<String, Sheet>();
  /**
   * Named ranges keyed by getRangeHNameString; a duplicate key stops the process while loading.
   */
  public HashMap<String, NamedRange> ranges = new HashMap<String, NamedRange>();

  /**
   * Finds the first run of digits in a relationship target, for example 3 in
   * "worksheets/sheet3.xml" or 12 in "worksheets/sheet12.xml".
   */
  private static Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");
  /**
   * A single static matcher that each use resets to the next target string.
   */
  private static Matcher numberMatcher = NUMBER_PATTERN.matcher("");

  /**
   * Returns null until some Workbook has been constructed.
   */
  public static Workbook getInstance() {
    return workbook;
  }

  public Workbook() {
    workbook = this;
  }

  /**
   * Loading has a fixed order: shared strings, relationships, defined names, sheets and their
   * formula cells, range trees, attached objects, initRange, merge cells, formula expansion, and
   * last the calcChain cleanup. Each step relies on the links made by the steps before it, so they
   * must not be reordered. Invalid range setups print a message and end the JVM through
   * System.exit(-1).
   */
  public void loadFromPackage() {
    Iterator<String> keyIterator;
    Document sharedStringDocument;
    NodeList sheetsNodes;
    NodeList namedRangesNodes;
    Node sheetNode;
    String sheetName, rangeExpr;

    // The shared strings part is optional; it is loaded only when the entry is present.
    if (ZipUtil.getZipUtility().getEntry("xl/sharedStrings.xml") != null) {
      sharedStringDocument = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/sharedStrings.xml")));
      SharedStrings.loadFromXMLNode(sharedStringDocument);
    }

    this.document = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry(FILENAME)));

    Node relNode;
    String target;

    // Builds link, which maps each relationship Id to the number found in its Target. Sheets use
    // this map to find their file number.
    Document relDocument = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/_rels/workbook.xml.rels")));
    String sheetId;
    HashMap<String, Integer> link = new HashMap<String, Integer>();
    NodeList relationsList = DOMHelper.getNodeByXPath(relDocument, "Relationships").getChildNodes();
    for(int a=0; a<relationsList.getLength(); a++) {
      // A node without a Target attribute gets "" and so fails the "sheet" test below.
      target = relationsList.item(a).getAttributes().getNamedItem("Target")==null?"":relationsList.item(a).getAttributes().getNamedItem("Target").getNodeValue();
      if(target!=null&&target.toLowerCase().contains("sheet")) {
        sheetId = relationsList.item(a).getAttributes().getNamedItem("Id").getNodeValue();
        numberMatcher.reset(target);
        // A target with no digits adds no entry, so link.get returns null for that Id.
        if(numberMatcher.find())
          link.put(sheetId, Integer.parseInt(numberMatcher.group()));
      }
    }

    Node definedNamesNode;

    // The definedNames element is optional; without it, ranges stays empty.
    if(DOMHelper.getNodeByXPath(document, "workbook/definedNames")!=null) {
      definedNamesNode = DOMHelper.getNodeByXPath(document, "workbook/definedNames");
      namedRangesNodes = definedNamesNode.getChildNodes();
      String name;
      for (int a = 0; a < namedRangesNodes.getLength(); a++) {
        name = namedRangesNodes.item(a).getAttributes().getNamedItem("name").getNodeValue();
        rangeExpr = namedRangesNodes.item(a).getTextContent();

        // A name is accepted only when it starts with "_bpl" and its expression does not start
        // with "[". Any other defined name is reported as a non-existing reference, and loading
        // goes on.
        if (!rangeExpr.startsWith("[")&&name.startsWith("_bpl")) {
          NamedRange newNamedRange = new NamedRange(Range.decodeRangeExpr(rangeExpr), name);
          if(ranges.containsKey(newNamedRange.getRangeHNameString())) {
            System.err.println(name + " " + rangeExpr);
            System.err.println(rangeExpr + " is duplicated reference!");
            System.exit(-1);
          }
          else
            ranges.put(newNamedRange.getRangeHNameString(), newNamedRange);
        }
        else {
          System.err.println(name + " " + rangeExpr);
          System.err.println(rangeExpr + " is non-existing reference!");
        }
      }
    }

    // Checks each BPLSER or BPLRXY range. The range it names must exist and must be BPLSNG or
    // BPLNID, and that range gets hasBPLSER or hasBPLRXY set. Any failure exits. A range with both
    // flags is checked only as BPLSER because of the else-if.
    NamedRange namedRange, rxySerNamedRange;
    keyIterator = ranges.keySet().iterator();

    while(keyIterator.hasNext()) {
      namedRange = ranges.get(keyIterator.next());
      if(namedRange.BPLSER) {
        rxySerNamedRange = ranges.get(namedRange.bplserRangeName);
        if(rxySerNamedRange != null) {
          rxySerNamedRange.hasBPLSER = true;
          if(!rxySerNamedRange.BPLSNG && !rxySerNamedRange.BPLNID) {
            System.err.println(rxySerNamedRange.getRangeHNameString() +
                               " is not BPLSNG/BPLNID range, but it's used by a BPLSER range!");
            System.exit(-1);
          }
        }
        else {
          System.err.println(namedRange.bplserRangeName + " doesn't exist, but " +
                             namedRange.getRangeHNameString() + " want to use it!");
          System.exit(-1);
        }
      }
      else if(namedRange.BPLRXY) {
        rxySerNamedRange = ranges.get(namedRange.bplrxyRangeName);
        if (rxySerNamedRange != null) {
          rxySerNamedRange.hasBPLRXY = true;
          if(!rxySerNamedRange.BPLSNG && !rxySerNamedRange.BPLNID) {
            System.err.println(rxySerNamedRange.getRangeHNameString() +
                               " is not BPLSNG/BPLNID range, but it's used by a BPLRXY range!");
            System.exit(-1);
          }
        }
        else {
          System.err.println(namedRange.bplrxyRangeName + " doesn't exist, but " +
                             namedRange.getRangeHNameString() + " want to use it!");
          System.exit(-1);
        }
      }
    }

    // For each sheet element, the Sheet is registered under its name before loading. It is loaded
    // with the file number that link maps to its r:id.
    sheetsNodes = DOMHelper.getNodeByXPath(document, "workbook/sheets").getChildNodes();
    Sheet newSheet;
    for (int a = 0; a < sheetsNodes.getLength(); a++) {
      sheetNode = sheetsNodes.item(a);
      sheetName = sheetNode.getAttributes().getNamedItem("name").getNodeValue();
      sheetId = sheetNode.getAttributes().getNamedItem("r:id").getNodeValue();
      newSheet = new Sheet();
      sheets.put(sheetName, newSheet);
      newSheet.loadFromXMLNode(sheetNode, link.get(sheetId));
      // Row keys and then cell keys are copied into vectors before lookup. Every cell whose
      // formulaIndex is not -1 is added to formulaCells, in the key order of the rows and cells
      // maps.
      Vector<Integer> tempVector = new Vector<Integer>();
      Iterator<Integer> iterator = newSheet.rows.keySet().iterator();
      Iterator<Integer> subIterator;
      Row tempRow;
      Cell tempCell;
      while(iterator.hasNext()) {
          tempVector.addElement(iterator.next());
      }

      for(int c=0; c<tempVector.size(); c++) {
          tempRow = newSheet.rows.get(tempVector.elementAt(c));
          Vector<Integer> subTempVector = new Vector<Integer>();
          subIterator = tempRow.cells.keySet().iterator();

          while(subIterator.hasNext())
            subTempVector.addElement(subIterator.next());

          for(int d=0; d<subTempVector.size(); d++) {
              tempCell = tempRow.cells.get(subTempVector.elementAt(d));
              if(tempCell.formulaIndex != -1)
                newSheet.formulaCells.addElement(tempCell);
          }
      }
    }

    // Links each range whose hierarchical name has more than one part to the range whose name is
    // the longest strict prefix of it. For example, for child [A,B,C] with candidates [A] and
    // [A,B], the parent is [A,B]. The parent must be on the same sheet and must contain the
    // child's bounds, or the process exits. Ranges with one-part names get no parent here.
    NamedRange child;
    for(String innerRange: ranges.keySet()) {
      child = ranges.get(innerRange);
      NamedRange parent = null;
      if(child.getRangeHName().size() > 1) {
        Vector<String> innerRangeHName = child.getRangeHName();
        boolean parentExists = false;
        for(String outerRange: ranges.keySet()) {
          NamedRange tempRange = ranges.get(outerRange);
          Vector<String> outerRangeHName = tempRange.getRangeHName();
          if(canParent(outerRangeHName, innerRangeHName)) {
            if(parent == null || (parent != null && parent.getRangeHName().size() < outerRangeHName.size()))
              { parentExists = true; parent = tempRange; }
          }
          else if(tempRange.isInner(child) && !child.equals(tempRange))
              if(child.isInner(tempRange))
                { System.err.println("Range1: " + tempRange.toString());
                  System.err.println("Range2: " + child.toString());
                  System.err.println("Range1 and Range2 are the same but they have different names!"); }
              else
                { System.err.println("OUTER: " + tempRange.toString());
                  System.err.println("INNER: " + child.toString());
                  System.err.println("Inner range is in outer range, but outer range is not the parent of inner range!"); }
        }
        if(parentExists) {
          if(!parent.sheetName.equals(child.sheetName)) {
            System.err.println("OUTER: " + parent.toString());
            System.err.println("INNER: " + child.toString());
            System.err.println("Inner range and outer range are not on the same sheet!");
            System.exit(-1);
          }
          if(!parent.checkChildBounds(child)) {
            System.err.println("OUTER: " + parent.toString());
            System.err.println("INNER: " + child.toString());
            System.err.println("Inner range is bigger than outer range!");
            System.exit(-1);
          }
          parent.children.addElement(child);
          child.parent = parent;
          // Offsets are measured from the parent's top-left corner; a parent left of 3 and a child
          // left of 5 give relLeft 2.
          child.relLeft = child.left - parent.left;
          child.relTop = child.top - parent.top;
        }
      }
    }

    // Each BPLNID range is linked by position, not by name. Its parent is the innermost other
    // range that contains it, and it is added to NIDranges rather than children. This replaces any
    // parent set by the name-based pass. When two candidates do not nest, the one met first in key
    // order is kept.
    for(String range: ranges.keySet()) {
      child = ranges.get(range);
      if(child.BPLNID) {
        NamedRange tempParent = null;
        for(String outerRange: ranges.keySet()) {
          NamedRange parent = ranges.get(outerRange);
          if(parent.isInner(child) &&
             !parent.getRangeHNameString().equals(child.getRangeHNameString())) {
            if(tempParent == null)
              tempParent = parent;
            else if(tempParent.isInner(parent))
              tempParent = parent;
          }
        }
        if(tempParent != null) {
          tempParent.NIDranges.addElement(child);
          child.parent = tempParent;
          child.relLeft = child.left - tempParent.left;
          child.relTop = child.top - tempParent.top;
        }
      }
    }

    Vector<Range> valueVector;
    Sheet sheet;
    for(String sheetKey: sheets.keySet()) {
      sheet = sheets.get(sheetKey);
      // A picture goes to the innermost BPLHOR or BPLVER range of its sheet containing the first
      // Range of its vector. It is stored as {noKey, relLeft, relTop, width, height}.
      for(Integer noKey: sheet.pictures.keySet()) {
        // Only the first Range of each picture's vector is used for placement and size. A picture
        // with no enclosing BPLHOR or BPLVER range is left only in sheet.pictures.
        valueVector = sheet.pictures.get(noKey);
        if(valueVector != null) {
          NamedRange parentRange = null;
          for(String rangeStr: ranges.keySet()) {
            namedRange = ranges.get(rangeStr);
            if((namedRange.BPLHOR || namedRange.BPLVER) && namedRange.sheetName.equals(sheetKey) &&
               namedRange.isInner(valueVector.elementAt(0))) {
              if(parentRange == null || parentRange.isInner(namedRange)) {
                parentRange = namedRange;
              }
            }
          }
          if(parentRange != null) {
            Range pictureContainer = valueVector.elementAt(0);
            int relLeft = pictureContainer.left - parentRange.left;
            int relTop = pictureContainer.top - parentRange.top;
            parentRange.insertedPics.addElement(
            new int[]{noKey, relLeft, relTop, pictureContainer.width, pictureContainer.height});
          }
        }
      }

      // Diagrams are placed like pictures, but a candidate range must also contain each data range
      // present among tx, cat, val, xVal and yVal. A diagram needs both position and data entries
      // to be considered.
      for(Integer noKey: sheet.diagramPosRanges.keySet()) {
        Vector<Range> valueVectorPos = sheet.diagramPosRanges.get(noKey);
        Hashtable<String, NamedRange> valueHashtableData = sheet.diagramDataRanges.get(noKey);
        if(valueVectorPos != null && valueHashtableData != null) {
          NamedRange parentRange = null;
          for(String rangeStr: ranges.keySet()) {
            namedRange = ranges.get(rangeStr);
            if((namedRange.BPLHOR || namedRange.BPLVER) && namedRange.sheetName.equals(sheetKey) &&
               namedRange.isInner(valueVectorPos.elementAt(0))) {
              NamedRange nrTx = valueHashtableData.get("tx");
              NamedRange nrCat = valueHashtableData.get("cat");
              NamedRange nrVal = valueHashtableData.get("val");
              NamedRange nrXVal = valueHashtableData.get("xVal");
              NamedRange nrYVal = valueHashtableData.get("yVal");
              if ((nrTx == null || namedRange.isInner(nrTx)) &&
                  (nrCat == null || namedRange.isInner(nrCat)) &&
                  (nrVal == null || namedRange.isInner(nrVal)) &&
                  (nrXVal == null || namedRange.isInner(nrXVal)) &&
                  (nrYVal == null || namedRange.isInner(nrYVal))) {
                if (parentRange == null || parentRange.isInner(namedRange)) {
                  parentRange = namedRange;
                }
              }
            }
          }
          if(parentRange != null) {
            Range diagramContainer = valueVectorPos.elementAt(0);
            int relLeft = diagramContainer.left - parentRange.left;
            int relTop = diagramContainer.top - parentRange.top;
            parentRange.insertedDiagrams.addElement(
            new int[]{noKey, relLeft, relTop, diagramContainer.width, diagramContainer.height});
          }
        }
      }

      // Each conditional format goes to the innermost named range that contains its range. relLeft
      // and relTop are set before the clone is taken.
      NamedRange parentRange;
      ConditionalFormat condForm;
      for(int a=0; a<sheet.condForms.size(); a++) {
        parentRange = null;
        condForm = sheet.condForms.elementAt(a);
        for (String rangeStr : ranges.keySet()) {
          namedRange = ranges.get(rangeStr);
          if (namedRange.isInner(condForm.range)) {
            if (parentRange == null || parentRange.isInner(namedRange)) {
              parentRange = namedRange;
            }
          }
        }
        if(parentRange != null) {
          condForm.relLeft = condForm.range.left - parentRange.left;
          condForm.relTop = condForm.range.top - parentRange.top;
          parentRange.condForms.addElement(condForm.clone());
          // Removing the format shifts the next element into slot a, so the index steps back to
          // avoid skipping it. Formats with no enclosing range stay on the sheet.
          sheet.condForms.removeElementAt(a);
          --a;
        }
      }
    }

/* initialize ranges */
    for(String range: ranges.keySet()) {
      // Runs only after all parent, NID, picture, diagram and conditional-format links exist; init
      // turns false once every range is initialized.
      ranges.get(range).initRange();
    }
    init = false;
    
    // Drains each sheet's merge ranges from the front. A merge range goes to the first range met
    // on the same sheet that contains it while none of its children does. The copy stores top and
    // left relative to that range: a merge at top 10, left 4 inside a range at top 8, left 2 is
    // stored as top 2, left 2. Every merge range, attached or not, is then passed to addMergeCell.
    for(String sheetKey: sheets.keySet()) {
      sheet = sheets.get(sheetKey);
      Range mergeRange = null;
      NamedRange parentRange;
      while(sheet.mergeRanges.size() > 0) {
        mergeRange = sheet.mergeRanges.elementAt(0);
        sheet.mergeRanges.removeElementAt(0);
        parentRange = null;
        // Ranges are read through the static instance, which is this object only if no other
        // Workbook was constructed since.
        for(String rangeStr: Workbook.getInstance().ranges.keySet()) {
          namedRange = Workbook.getInstance().ranges.get(rangeStr);
          if(namedRange.sheetName.equals(sheetKey)) {
            if(namedRange.isInner(mergeRange)) {
              boolean isOkForMergeCell = true;
              for(int a=0; a<namedRange.children.size(); a++)
                if(namedRange.children.elementAt(a).isInner(mergeRange)) {
                  isOkForMergeCell = false;
                  break;
                }
              if(isOkForMergeCell) {
                parentRange = namedRange;
                int relTop = mergeRange.top - namedRange.top;
                int relLeft = mergeRange.left - namedRange.left;
                Range newMergeRange = mergeRange.clone();
                newMergeRange.top = relTop;
                newMergeRange.left = relLeft;
                namedRange.mergeRanges.addElement(newMergeRange);
              }
            }
          }
          if(parentRange != null) {
            break;
          }
        }
        sheet.addMergeCell(mergeRange);
      }
    }
    
    // Formula expansion runs after ranges are initialized and merge cells are distributed.
    for(String sheetKey: sheets.keySet()) {
      sheet = sheets.get(sheetKey);
      for(int a=0; a<sheet.formulas.size(); a++) {
        FormulaManager.setExpanded(sheet.formulas.elementAt(a));
      }
    }

    /*
     * Remove calcChain.xml from ZIP file
     */
    ZipUtil.getZipUtility().removeEntry("xl/calcChain.xml");

    // Removes the first Override whose PartName is "/xl/calcChain.xml". The content types entry is
    // written back even when nothing matched.
    if(ZipUtil.getZipUtility().getEntry("[Content_Types].xml") != null) {
      tempDoc = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("[Content_Types].xml")));
      Node typesNode = DOMHelper.getNodeByXPath(tempDoc, "Types");
      NodeList overrideNodeList = typesNode.getChildNodes();
      for (int a = 0; a < overrideNodeList.getLength(); a++) {
        relNode = overrideNodeList.item(a);
        if ("Override".equals(relNode.getLocalName()) &&
            "/xl/calcChain.xml".equals(relNode.getAttributes().getNamedItem("PartName").getNodeValue())){
          relNode.getParentNode().removeChild(relNode);
          break;
        }
      }
      ZipUtil.getZipUtility().putEntry("[Content_Types].xml", this.serializeTempDoc(tempDoc));
    }

    /*
     * Remove calcPr from workbook.xml
     */
    tempDoc = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry(FILENAME)));
    // Only calcMode is dropped from calcPr; its other attributes stay. Element.getAttribute
    // returns an empty string, not null, for an absent attribute, so removeAttribute runs whenever
    // calcPr exists, and removing an absent attribute has no effect.
    Node node = DOMHelper.getNodeByXPath(tempDoc, "workbook/calcPr");
    Element element;
    if(node != null) {
      element = (Element) node;
    if(element.getAttribute("calcMode") != null)
      element.removeAttribute("calcMode");
    }
    ZipUtil.getZipUtility().putEntry(FILENAME, this.serializeTempDoc(tempDoc));


    /*
     * Remove reference to calcChain.xml
     */
    if(ZipUtil.getZipUtility().getEntry("xl/_rels/workbook.xml.rels") != null) {
      // Drops the first relationship whose Target is exactly "calcChain.xml" and writes the
      // relationships entry back.
      tempDoc = DOMHelper.parseXMLStream(new ByteArrayInputStream(ZipUtil.getZipUtility().getEntry("xl/_rels/workbook.xml.rels")));
      Node typesNode = DOMHelper.getNodeByXPath(tempDoc, "Relationships");
      NodeList overrideNodeList = typesNode.getChildNodes();
      for (int a = 0; a < overrideNodeList.getLength(); a++) {
        relNode = overrideNodeList.item(a);
        if("calcChain.xml".equals(relNode.getAttributes().getNamedItem("Target").getNodeValue())){
          relNode.getParentNode().removeChild(relNode);
          break;
        }
      }
      ZipUtil.getZipUtility().putEntry("xl/_rels/workbook.xml.rels", this.serializeTempDoc(tempDoc));
    }
  }

  /**
   * Expects loadFromPackage to have run. Top-level ranges with a repeatingCounter of 0 first
   * insert their remaining content; then existing expanded ranges are cleared. Each such range
   * then records itself as a union, FSEP or expanded range, and every sheet is serialized.
   */
  public void savePackage() {
    Iterator<String> iterator;
    NamedRange namedRange;
    Sheet sheet;
    iterator = ranges.keySet().iterator();

    while(iterator.hasNext()) {
      namedRange = ranges.get(iterator.next());
      if(namedRange.parent == null && namedRange.repeatingCounter == 0)
        namedRange.insertNonInserteds(true);
    }

    iterator = ranges.keySet().iterator();
    while(iterator.hasNext()) {
      namedRange = ranges.get(iterator.next());
      if(namedRange.expandedRange != null) namedRange.clearExpandedRange();
    }

    iterator = ranges.keySet().iterator();
    while(iterator.hasNext()) {
      namedRange = ranges.get(iterator.next());

      if(namedRange.parent == null && namedRange.repeatingCounter == 0) {
        if(namedRange.UNION)
          namedRange.unionRanges.addElement(namedRange.clone());
        else if(namedRange.FSEP)
          namedRange.fsepRanges.addElement(namedRange.clone());
        else if(namedRange.EXPANDED) {
          // Consecutive expanded pieces are merged. For example, an expandedRange with left 2 and
          // width 3 ends at column 5, so a range starting at left 5 with width 2 widens it to
          // width 5. A range right below grows the height instead. Anything else starts a new
          // expandedRange from a clone.
          if(namedRange.expandedRange == null)
            namedRange.expandedRange = namedRange.clone();
          else {
            if(namedRange.left == namedRange.expandedRange.left + namedRange.expandedRange.width) {
              namedRange.expandedRange.width += namedRange.width;
              namedRange.expandedRange.singleCell = false;
            } else if(namedRange.top == namedRange.expandedRange.top + namedRange.expandedRange.height) {
              namedRange.expandedRange.height += namedRange.height;
              namedRange.expandedRange.singleCell = false;
            } else namedRange.expandedRange = namedRange.clone();
          }
          // expandedRanges always ends up holding exactly one copy of the current expandedRange.
          namedRange.expandedRanges.clear();
          namedRange.expandedRanges.addElement(namedRange.expandedRange.clone());
        }
      }
    }

    for(String sheetName: sheets.keySet()) {
      sheet = sheets.get(sheetName);
      // The entry name comes from sheet.sheetID, not the sheet name, and each sheet in the map is
      // rewritten.
      ZipUtil.getZipUtility().putEntry("xl/worksheets/sheet"+sheet.sheetID+".xml",
                                       sheet.serializeSheet());
    }
  }

  /**
   * Uses the default identity transformer. On any exception it prints the stack trace and returns
   * an empty array, which callers put into the package unchanged.
   */
  public byte[] serializeTempDoc(Document config) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
      StreamResult streamResult = new StreamResult(byteArrayOut);
      DOMSource domSource = new DOMSource(config);
      transformer.transform(domSource, streamResult);
      return byteArrayOut.toByteArray();
    }
    catch(Exception e) {
      e.printStackTrace();
      return new byte[0];
    }
  }

  /**
   * True only when the outer name is a strict prefix of the inner one. For example, [a,b] can
   * parent [a,b,c], while [a,b] and [a,b] cannot parent each other.
   */
  private static boolean canParent(Vector<String> outerRangeHName,
                                   Vector<String> innerRangeHName) {
    if(outerRangeHName.size() >= innerRangeHName.size())
      return false;
    for(int a=0; a<outerRangeHName.size(); a++) {
      if(!outerRangeHName.elementAt(a).equals(
         innerRangeHName.elementAt(a))) return false; }
    return true;
  }

  /**
   * True when vx is a prefix of vy, including when they are equal.
   */
  public static boolean isInner(Vector<String> vx, Vector<String> vy) {
    if(vx.size() > vy.size())
      return false;
    for(int i=0; i<vx.size(); i++) {
      if(!vx.elementAt(i).equals(vy.elementAt(i)))
        return false;
    }
    return true;
  }

  /**
   * Adjusts references after a change on sheet sNameShift. The window starts at topShift and
   * leftShift and spans heightShift by widthShift, where -1 means unbounded; positions inside it
   * move by topMove and leftMove. A single-cell reference moves only if it lies wholly in the
   * window. A multi-cell one moves if it starts in the window, or grows if it starts before and
   * reaches topShift or leftShift. For example, top 5 with height 3, topShift 6, heightShift -1
   * and topMove 2 gives height 5. A dollar flag blocks the change on its axis.
   */
  public static void shiftReferences(String sNameShift, int topShift, int leftShift,
    int heightShift, int widthShift, int topMove, int leftMove) {
    ConditionalFormat condForm;
    Hashtable<String, NamedRange> hash;
    Vector<Range> tempRanges;
    Range tRange;
    /*** Shift formulas and others ***/
    Sheet sheet;
    for(String sheetName: Workbook.getInstance().sheets.keySet()) {
      sheet = Workbook.getInstance().sheets.get(sheetName);
      // Formula cells on every sheet are refreshed, and each receives the sheet name to decide for
      // itself.
      for(int a=0; a<sheet.formulaCells.size(); a++)
        sheet.formulaCells.elementAt(a).refreshRange(sNameShift, topShift, leftShift, heightShift, widthShift, topMove, leftMove);

      if(sNameShift.equals(sheetName)) {
        for(Integer noKey: sheet.pictures.keySet()) {
          tempRanges = sheet.pictures.get(noKey);
          if(tempRanges != null) {
              for(int b=0; b<tempRanges.size(); b++) {
                tRange = tempRanges.elementAt(b);
                if(tRange != null) {
                  int tempRight = tRange.left+tRange.width-1;
                  int tempBottom = tRange.top+tRange.height-1;
                  if(tRange.singleCell) {
                    if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom)
                       && tRange.left >= leftShift && (widthShift == -1 || leftShift+widthShift-1 >= tempRight)) {
                      if(!tRange.leftUpperRowDollar) tRange.top += topMove;
                      if(!tRange.leftUpperColDollar) tRange.left += leftMove;
                    }
                  }
                  else {
                    //a) Horizontally
                    if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom) ) {
                      if(!tRange.leftUpperRowDollar) tRange.top += topMove; }
                    else if(tRange.top < topShift && tempBottom >= topShift) {
                      if(!tRange.leftUpperRowDollar) tRange.height += topMove; }
                    //b) Vertically
                    if(tRange.left >= leftShift && (widthShift == -1 ||
                                                    leftShift+widthShift-1 >= tempRight)) {
                      if(!tRange.leftUpperColDollar) tRange.left += leftMove; }
                    else if(tRange.left < leftShift && tempRight >= leftShift) {
                      if(!tRange.leftUpperColDollar) tRange.width += leftMove; }
                  }
                }
              }
          }
        }
      }

      for(Integer noKey: sheet.diagramPosRanges.keySet()) {
/**** Diagram data ****/
        hash = sheet.diagramDataRanges.get(noKey);
        Iterator<String> hashIterator = hash.keySet().iterator();
        while(hashIterator.hasNext()) {
          String titleType = hashIterator.next();
          if (hash.get(titleType) != null) {
            NamedRange containerNamedRange = hash.get(titleType);
            // Diagram data ranges are checked against sNameShift by their own sheetName, so they
            // shift even when the diagram sits on another sheet.
            for(int a=0; a<containerNamedRange.BPLRXYSERranges.size(); a++) {
              tempRanges = containerNamedRange.BPLRXYSERranges.elementAt(a);
              if(tempRanges != null) {
                for(int b=0; b<tempRanges.size(); b++) {
                  tRange = tempRanges.elementAt(b);
                  if(tRange != null && sNameShift.equals(tRange.sheetName)) {
                    int tempRight = tRange.left+tRange.width-1;
                    int tempBottom = tRange.top+tRange.height-1;
                    if(tRange.singleCell) {
                      if(tRange.top >= topShift && (heightShift == -1 ||
                         topShift+heightShift-1 >= tempBottom) &&
                         tRange.left >= leftShift && (widthShift == -1 ||
                                                      leftShift+widthShift-1 >= tempRight)) {
                        if(!tRange.leftUpperRowDollar) tRange.top += topMove;
                        if(!tRange.leftUpperColDollar) tRange.left += leftMove;
                      }
                    }
                    else {
                      //a) Horizontally
                      if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom) ) {
                        if(!tRange.leftUpperRowDollar) tRange.top += topMove; }
                      else if(tRange.top < topShift && tempBottom >= topShift) {
                        if(!tRange.leftUpperRowDollar) tRange.height += topMove; }
                      //b) Vertically
                      if(tRange.left >= leftShift && (widthShift == -1 ||
                                                      leftShift+widthShift-1 >= tempRight)) {
                        if(!tRange.leftUpperColDollar) tRange.left += leftMove; }
                      else if(tRange.left < leftShift && tempRight >= leftShift) {
                        if(!tRange.leftUpperColDollar) tRange.width += leftMove; }
                    }
                  }
                }
              }
            }
          }
        }
/**** Diagram positions ****/
        tempRanges = sheet.diagramPosRanges.get(noKey);
        // Diagram positions follow the same window rule but ignore the dollar flags.
        if(tempRanges != null && sNameShift.equals(sheetName)) {
          for(int b=0; b<tempRanges.size(); b++) {
            tRange = tempRanges.elementAt(b);
            if(tRange != null) {
              int tempRight = tRange.left+tRange.width-1;
              int tempBottom = tRange.top+tRange.height-1;
              if(tRange.singleCell) {
                if(tRange.top >= topShift && (heightShift == -1 ||
                   topShift+heightShift-1 >= tempBottom) &&
                   tRange.left >= leftShift && (widthShift == -1 ||
                                                leftShift+widthShift-1 >= tempRight)) {
                  tRange.top += topMove;
                  tRange.left += leftMove;
                }
              }
              else {
                //a) Horizontally
                if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom) ) {
                  tRange.top += topMove; }
                else if(tRange.top < topShift && tempBottom >= topShift) {
                  tRange.height += topMove; }
                //b) Vertically
                if(tRange.left >= leftShift && (widthShift == -1 ||
                                                leftShift+widthShift-1 >= tempRight)) {
                  tRange.left += leftMove; }
                else if(tRange.left < leftShift && tempRight >= leftShift) {
                  tRange.width += leftMove; }
              }
            }
          }
        }
      }
/**** Conditional formatting ****/
      int b=0;
      // Conditional formats are handled only for the sheet named sNameShift. A move of -1 that
      // lands exactly on a format's first row or column can delete it, and a deletion continues
      // without advancing b, so the next format is checked at the same index.
      while(sheetName.equals(sNameShift) && b<sheet.condForms.size()) {
        condForm = sheet.condForms.elementAt(b);
        tRange = condForm.range;
        if(tRange != null) {
          int tempRight = tRange.left+tRange.width-1;
          int tempBottom = tRange.top+tRange.height-1;
          if(tRange.singleCell) {
            if(tRange.top >= topShift && (heightShift == -1 ||
               topShift+heightShift-1 >= tempBottom) && tRange.left >= leftShift && (widthShift == -1 ||
                                                                                     leftShift+widthShift-1 >= tempRight)) {
              if(!tRange.leftUpperRowDollar) {
                if (topMove==-1&&tRange.top==topShift) { sheet.condForms.removeElementAt(b); continue; }
                else tRange.top += topMove;
              }
              if(!tRange.leftUpperColDollar) {
                if (leftMove==-1&&tRange.left==leftShift) { sheet.condForms.removeElementAt(b); continue; }
                else tRange.left += leftMove;
              }
            }
          }
          else {
            //a) Horizontally
            if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom) ) {
              if(!tRange.leftUpperRowDollar) {
                // With topMove -1 and a multi-row format starting at topShift, a one-row format is
                // removed and a taller one loses a row instead of moving. Columns have no such
                // removal for multi-cell formats.
                if (topMove==-1&&tRange.top==topShift&&tRange.height==1) { sheet.condForms.removeElementAt(b); continue; }
                else if (topMove==-1&&tRange.top==topShift) tRange.height += topMove;
                else tRange.top += topMove; } }
            else if(tRange.top < topShift && tempBottom >= topShift) {
              if(!tRange.leftUpperRowDollar) tRange.height += topMove; }
            //b) Vertically
            if(tRange.left >= leftShift && (widthShift == -1 ||
                                            leftShift+widthShift-1 >= tempRight)) {
              if(!tRange.leftUpperColDollar) tRange.left += leftMove; }
            else if(tRange.left < leftShift && tempRight >= leftShift) {
              if(!tRange.leftUpperColDollar) tRange.width += leftMove; }
          }
        }
        // b advances before the condition formulas are shifted; deleted formats skip that step
        // through continue.
        b = b + 1;
        for(int c=0; c<condForm.conditions.size(); c++) {
          Condition condition = condForm.conditions.elementAt(c);
          Iterator<Integer> keys = condition.formulas.keySet().iterator();
          Integer key;
          while(keys.hasNext()) {
            key = keys.next();
            tempRanges = condition.formulas.get(key);
            for(int d=0; d<tempRanges.size(); d++) {
              tRange = tempRanges.elementAt(d);
              if(tRange != null) {
                int tempRight = tRange.left+tRange.width-1;
                int tempBottom = tRange.top+tRange.height-1;
                if(tRange.singleCell) {
                  if(tRange.top >= topShift && (heightShift == -1 ||
                     topShift+heightShift-1 >= tempBottom) && tRange.left >= leftShift && (widthShift == -1 ||
                     leftShift+widthShift-1 >= tempRight)) {
                    if(!tRange.leftUpperRowDollar)
                      tRange.top += topMove;
                    if(!tRange.leftUpperColDollar)
                      tRange.left += leftMove;
                  }
                }
                else {
                  //a) Horizontally
                  if(tRange.top >= topShift && (heightShift == -1 || topShift+heightShift-1 >= tempBottom) ) {
                    if(!tRange.leftUpperRowDollar)
                      tRange.top += topMove; }
                  else if(tRange.top < topShift && tempBottom >= topShift) {
                    if(!tRange.leftUpperRowDollar)
                      tRange.height += topMove; }
                  //b) Vertically
                  if(tRange.left >= leftShift && (widthShift == -1 ||
                                                  leftShift+widthShift-1 >= tempRight)) {
                    if(!tRange.leftUpperColDollar)
                      tRange.left += leftMove; }
                  else if(tRange.left < leftShift && tempRight >= leftShift) {
                    if(!tRange.leftUpperColDollar)
                      tRange.width += leftMove; }
                }
              }
            }
          }
        }
      }
    }

    // Each named range shifts its expanding ranges; the sheet name is not passed on to it.
    for(String rangeName: Workbook.getInstance().ranges.keySet()) {
      NamedRange namedRange = Workbook.getInstance().ranges.get(rangeName);
      if(namedRange != null)
      namedRange.shiftExpandingRanges(topShift, leftShift, heightShift, widthShift, topMove, leftMove);
    }
  }
  
  /**
   * Looks for a range on the same sheet, or with no sheetName, that has been repeated and is a
   * single cell at top and left. debugLevel is parsed only when such a cell is found, and a
   * missing or non-numeric value makes Integer.parseInt throw.
   */
  public boolean isOverlapping(NamedRange namedRange, int top, int left) {
    NamedRange tempRange;
    for(String rangeStr: ranges.keySet()) {
      tempRange = ranges.get(rangeStr);
      if(tempRange.sheetName != null && !namedRange.sheetName.equals(
         tempRange.sheetName)) continue;
      if(tempRange.repeatingCounter > 0) {
        if(tempRange.singleCell && tempRange.top == top && tempRange.left == left) {
          // overlapping is only reported when debugging is enabled
          if (Integer.parseInt(
              ParamManager.getManager().getProperty("debugLevel")) >= 1) {
            System.err.println(namedRange.toString());
            System.err.println(tempRange.toString());
            System.err.println("Overlapping!");
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Returns the innermost range that contains the cell, or null if none does. When candidates do
   * not nest, the one met first in the unordered key iteration is kept.
   */
  public NamedRange getCellParentNR(int row, int column) {
    NamedRange bestParent = null;
    NamedRange namedRange;
    for(String rangeStr: ranges.keySet()) {
      namedRange = ranges.get(rangeStr);
      if(namedRange.isElement(row, column)) {
        if(bestParent == null)
          bestParent = namedRange;
        else if(bestParent.isInner(namedRange))
          bestParent = namedRange;
      }
    }
    return bestParent;
  }
  
  /**
   * If one range contains the other, the container is returned. Otherwise the result is the
   * innermost range that contains both, or null.
   */
  public NamedRange getCommonParent(NamedRange namedRange1, NamedRange namedRange2) {
    if(namedRange1.isInner(namedRange2)) return namedRange1;
    if(namedRange2.isInner(namedRange1)) return namedRange2;
    NamedRange commonParent = null;
    for(String rangeStr: ranges.keySet()) {
      NamedRange namedRange = ranges.get(rangeStr);
      if(namedRange.isInner(namedRange1) && namedRange.isInner(namedRange2)) {
        if(commonParent == null) commonParent = namedRange;
        else if(commonParent.isInner(namedRange)) commonParent = namedRange;
      }
    }
    return commonParent;
  }
  
  /**
   * Finds the innermost range containing the cell, as getCellParentNR does, and compares it with
   * namedRange by hierarchical name string. Returns false when no range contains the cell.
   */
  public boolean isSmallestParent(NamedRange namedRange, int row, int column) {
    NamedRange smallestParent = null;
    NamedRange tempRange;
    for(String rangeStr: ranges.keySet()) {
      tempRange = ranges.get(rangeStr);
      if(tempRange.isElement(row, column)) {
        if(smallestParent == null) smallestParent = tempRange;
        else if(smallestParent.isInner(tempRange))
          smallestParent = tempRange;
      }
    }
    if(smallestParent == null) return false;
    if(smallestParent.getRangeHNameString().equals(namedRange.getRangeHNameString()))
      return true;
    return false;
  }

}
