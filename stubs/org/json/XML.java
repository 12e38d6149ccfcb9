// Stands in for org.json.XML of the JSON-java library, which Android's org.json lacks: only
// toJSONObject(String), turning an XML document into a JSONObject the way that library does
// (element -> key, repeated element -> JSONArray, attribute -> key, empty element -> "",
// text of an element that also has children -> "content", numbers and true/false converted).
package org.json;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject result = new JSONObject();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(string));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    accumulate(result, parser.getName(), readElement(parser));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new JSONException(e.getMessage());
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        return result;
    }

    // The parser stands on the element's start tag; it is left on its end tag.
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            accumulate(element, parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
        }
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                accumulate(element, parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new JSONException("Unclosed tag");
            }
            event = parser.next();
        }
        String content = text.toString().trim();
        if (element.length() == 0) {
            return content.length() == 0 ? "" : stringToValue(content);
        }
        if (content.length() > 0) {
            accumulate(element, "content", stringToValue(content));
        }
        return element;
    }

    private static void accumulate(JSONObject object, String key, Object value) throws JSONException {
        Object existing = object.opt(key);
        if (existing == null) {
            object.put(key, value);
        } else if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else {
            JSONArray array = new JSONArray();
            array.put(existing);
            array.put(value);
            object.put(key, array);
        }
    }

    private static Object stringToValue(String string) {
        if (string.length() == 0) {
            return string;
        }
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (string.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (string.equalsIgnoreCase("null")) {
            return JSONObject.NULL;
        }
        char first = string.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                if (string.indexOf('.') > -1 || string.indexOf('e') > -1 || string.indexOf('E') > -1) {
                    Double d = Double.valueOf(string);
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    Long l = Long.valueOf(string);
                    if (string.equals(l.toString())) {
                        if (l.longValue() == l.intValue()) {
                            return Integer.valueOf(l.intValue());
                        }
                        return l;
                    }
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return string;
    }
}
