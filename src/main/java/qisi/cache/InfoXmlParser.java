/*
 * Converts an info XML document into a JSONObject by walking its start tags with a pull parser.
 * Attributes of an info element become top-level keys, and a flag element becomes an array of
 * digits. A today element becomes one object, and before elements collect into an array. Any XML,
 * number or JSON error ends the walk and returns whatever was gathered so far.
 */
package qisi.cache;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InfoXmlParser {	
 	public static JSONObject parseInfo(String doc) {
		JSONObject info = new JSONObject();
	 	XmlPullParser infoParser = Xml.newPullParser();
	 	try {
	 		JSONArray before_update	= new JSONArray();
			infoParser.setInput(new StringReader(doc));
			for (int evtype= infoParser.getEventType(); evtype != XmlPullParser.END_DOCUMENT; evtype = infoParser.next()) {
				switch (evtype) {
					case XmlPullParser.START_TAG: {
						String name = infoParser.getName();
						if (name.equalsIgnoreCase("info")) {
							int l = infoParser.getAttributeCount();
							for (int i = 0; i < l; ++i) {
								String attr_name = infoParser.getAttributeName(i);
								String attr_val = infoParser.getAttributeValue(i);
								
								// Only name and chapter stay strings; every other info attribute
								// must parse as an integer. The keys keep the case written in the
								// XML.
								if (attr_name.equalsIgnoreCase("name") || attr_name.equalsIgnoreCase("chapter")) {
									info.put(attr_name, attr_val);
								} else {
									info.put(attr_name, Integer.parseInt(attr_val));
								}
							}
						} else if (name.equalsIgnoreCase("flag")) {
							// text content of the element, one digit per flag
							String s = infoParser.nextText();
							JSONArray flags = new JSONArray();
							char[] p = s.toCharArray();
							// Each character becomes its distance from '0', so "102" gives
							// [1,0,2].
							for (int i = 0; i < p.length; ++i) flags.put(p[i]-'0');
							
							info.put("flag", flags);
						} else if (name.equalsIgnoreCase("today")) {
							String date = infoParser.getAttributeValue(null, "date");
							String ifrom = infoParser.getAttributeValue(null, "ifrom");
							String ito = infoParser.getAttributeValue(null, "ito");
							JSONObject inner = new JSONObject();

							inner.put("date", date);
							// A missing ifrom or ito makes parseInt throw NumberFormatException,
							// which ends the parse.
							inner.put("ifrom", Integer.parseInt(ifrom));
							inner.put("ito", Integer.parseInt(ito));
							
							// A later today element replaces an earlier one.
							info.put("today", inner);
						} else if (name.equalsIgnoreCase("before")) {
							String date = infoParser.getAttributeValue(null, "date");
							String ifrom = infoParser.getAttributeValue(null, "ifrom");
							String ito = infoParser.getAttributeValue(null, "ito");
							JSONObject inner = new JSONObject();

							inner.put("date", date);
							inner.put("ifrom", Integer.parseInt(ifrom));
							inner.put("ito", Integer.parseInt(ito));
							
							before_update.put(inner);
						}
					}
						
					break;
				}
			}
			
			// The before array is added only after the whole document parses, so an error anywhere
			// drops every before entry; it is also left out when empty.
			if (before_update.length() > 0) info.put("before", before_update);
		} catch (XmlPullParserException exc) {
			exc.printStackTrace();
		} catch (IOException exc) {
			exc.printStackTrace();			
		} catch (JSONException exc) {
			exc.printStackTrace();
		} catch (NumberFormatException exc) {
			exc.printStackTrace();
		}
	 	return info;
	}
}
