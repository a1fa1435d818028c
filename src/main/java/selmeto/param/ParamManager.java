/*
 * Singleton store of string run parameters, plus a visibility filter built from the "usg"
 * parameter. The one-letter option codes in types map to the long parameter names, and the
 * constructor sets debugLevel to "0" and usg to "*". setUSGVisible splits the usg value into the
 * static USGVisible list, and containRI then tests a colon-delimited ri string against that list.
 * Until setUSGVisible runs, USGVisible stays null and every ri counts as visible.
 */
package selmeto.param;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParamManager {
	private Hashtable<String, String> params;
	private static ParamManager paramMgr = null;

	private static String sep = ":";
	/**
	 * Matches one colon-delimited token such as ":abc:" that has no colon inside it.
	 */
	private static final Pattern riPattern = Pattern.compile(sep + "[^"
			+ sep + "]+" + sep);
	/**
	 * Shared by every getRI call, which resets it to the new input.
	 */
	private static final Matcher riMatcher = riPattern.matcher("");
	private static final Pattern starPattern = Pattern.compile("[*]");
	private static final Matcher starMatcher = starPattern.matcher("");

	public static final String RVD = "rvd";
	public static final String OUTPUT = "output";
	public static final String VIEW = "view";

	public static final String PICPATH = "picpath";
	public static final String DBG = "debugLevel";
	public static final String USG = "usg";
	public static final String WATERMARK = "watermark";

	public static String[] USGVisible = null;

	public Hashtable<String, String> types = new Hashtable<String, String>();
	private ParamManager() {
		params = new Hashtable<String, String>();
		types.put("o", OUTPUT);
		types.put("r", RVD);
		types.put("s", VIEW);
		types.put("p", PICPATH);
		types.put("d", DBG);
		types.put("u", USG);
		types.put("w", WATERMARK);
		params.put(types.get("d"), "0");
		params.put(types.get("u"),"*");
	}

	public static ParamManager getManager() {
		if (paramMgr == null) {
			paramMgr = new ParamManager();
		}
		return paramMgr;
	}

	public void setProperty(String key, String value) {
		// Hashtable rejects null, so a null key or value throws NullPointerException.
		if (params.containsKey(key)) {
			params.remove(key);
		}
		params.put(key, value);
	}

	public String getProperty(String key) {
		return params.get(key);
	}

	public boolean checkProperties() {
		// The non-short-circuit & evaluates all three checks, and the result is true only when
		// rvd, output and view are all present.
		return params.containsKey(RVD) & params.containsKey(OUTPUT)
				& params.containsKey(VIEW);
	}
	
	public void setUSGVisible(){
		String usg=params.get(ParamManager.USG);
		Matcher usgMatcher = Pattern.compile(sep + "[^"+ sep + "]+" + sep).matcher(usg);

		// ":*:" and the default "*" clear the restriction (null); "::" gives an empty list.
		if ((sep+"*"+sep).equals(usg) || "*".equals(usg)){
			USGVisible = null;
		} else if ((sep+""+sep).equals(usg)){			
			USGVisible = new String[0];
		} else {
			Vector<String> vUsg = new Vector<String>();
			// Each search restarts at the closing colon of the last token so that colon can open
			// the next one: ":a:b:" finds ":a:" (end 3, restart at 2), then ":b:", giving
			// {"a","b"}. A usg with no enclosing colons, such as "a", gives an empty list.
			for (int from = 0; usgMatcher.find(from); from = usgMatcher.end() - 1){				
				String vu=usgMatcher.group();
				vu=vu.substring(1, vu.length()-1);
				vUsg.addElement(vu);
			}
	
			USGVisible = new String[vUsg.size()];
			for (int i=0;i<vUsg.size(); i++){
				USGVisible[i]=vUsg.elementAt(i);
			}
		}
	}

	private static String[] getRI(String str) {		
		Vector<String> vri=new Vector<String>();
		
		riMatcher.reset(str);
		for (int from=0; riMatcher.find(from); from=riMatcher.end()-1){
			vri.addElement(riMatcher.group().substring(1, riMatcher.group().length()-1));
		}
		
		String[] sri = new String[vri.size()];
		for (int i=0;i<vri.size();i++){
			sri[i]=vri.elementAt(i);
		}
		return sri;
	}

	public boolean containRI(String ri) {
		// ri=* or no usg restriction: everything is visible
		if ("*".equals(ri)){
			return true;
		} else if (USGVisible==null){
			return true;
		}
		
		// A ri with no colon-delimited token gives an empty array, so it is rejected whenever a
		// restriction is active.
		String[] sri = getRI(ri);
		
		// build pattern
		Hashtable<String, Matcher> pats = new Hashtable<String, Matcher>();
		for (int i=0;i<sri.length;i++){
			if (sri[i].contains("*")){
				// Each "*" becomes ".*", and find() is unanchored, so the token "a*" accepts any
				// visible entry that contains "a".
				Pattern pat = Pattern.compile(starMatcher.reset(sri[i])
						.replaceAll(".*"));
				pats.put(sri[i], pat.matcher(""));
			}
		}

		// matching
		for (int i = 0; i < sri.length; i++) {
			for (int j = 0; j < USGVisible.length; j++) {
				if (sri[i].contains("*")) {
					Matcher mt = pats.get(sri[i]);
					mt.reset(USGVisible[j]);
					if (mt.find()) {
						return true;
					}
				} else {
					if (sri[i].equals(USGVisible[j])) {
						return true;
					}
				}
			}
		}
		
		// not found
		return false;
	}
}
