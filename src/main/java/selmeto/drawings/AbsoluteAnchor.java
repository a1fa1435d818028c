package selmeto.drawings;

import org.w3c.dom.Node;

/**
 * An anchor placed at a fixed position (xdr:pos) with a fixed size (xdr:ext); rows and columns
 * do not move it.
 */
public class AbsoluteAnchor extends Anchor {

	public static AbsoluteAnchor loadFromXMLNode(Node content) {
		AbsoluteAnchor img = new AbsoluteAnchor();
		img.contentXml = content;
		return img;
	}
}
