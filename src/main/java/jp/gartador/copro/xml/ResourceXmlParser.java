/*
 * Walks an XML string with a pull parser and reports through three empty hooks that subclasses
 * override. A parent element name is pushed onto a list only when a child start tag follows it,
 * and "resource" is never pushed. onResourceStart fires at the first child start tag after a
 * "resource" start. onText receives the innermost pushed name, the last start tag name and the
 * text, and onResourceEnd fires when an end tag matches the innermost pushed name or is
 * "resource".
 */
package jp.gartador.copro.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ResourceXmlParser {
	HashMap<String, Object> values;
	public ResourceXmlParser() {
		values = new HashMap<String, Object>();
	}
	protected void onResourceStart(String type) {
	};
	protected void onText(String type, String id, String value) {
	};
	protected void onResourceEnd(String id) {
	};

	public void parse(String data) throws IOException,
			XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(data.toString()));

		String id = "";
		int eventType = parser.getEventType();
		ArrayList<String> ids = new ArrayList<String>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				if (!id.equals("") && !id.equals("resource")) {
					ids.add(id);
				}
				if (id.equals("resource")) {
					onResourceStart(ids.get(ids.size() - 1));
				}
				id = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				if (ids.size() != 0
						&& (ids.get(ids.size() - 1).equals(parser.getName()) || parser
								.getName().equals("resource"))) {
					onResourceEnd(ids.get(ids.size() - 1));
				}
				if (!ids.isEmpty() && ids.contains(parser.getName())) {
					ids.remove(parser.getName());
				}
				id = "";
			} else if (eventType == XmlPullParser.TEXT) {
				// Text after an end tag, including whitespace between elements, arrives with an
				// empty element name.
				onText(ids.isEmpty() ? "" : ids.get(ids.size() - 1), id,
						parser.getText());
			}
			eventType = parser.next();
		}
	}
}
