/*
 * Parses a chapter XML document into a list of chapter start times in milliseconds, using one of
 * three parsers chosen by a type number. Each parser walks the document with a pull parser and
 * gathers number-to-time pairs in a TreeMap keyed by chapter number. It then turns them into a
 * list ordered by that key, capped at 999 entries. A repeated key or malformed XML raises
 * DataFormatException. The outer class keeps the finished parser and serves its list, count and
 * source text, and it can join the first 99 times into a comma-separated string.
 */
package jp.co.prirolix.dlna.media;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.co.prirolix.dlna.DataFormatException;
import jp.co.prirolix.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * チャプター.
 */
public class ChapterList {

	/**
	 * Type 1 selects the Item-based parser, which the one-argument constructor also uses; the
	 * default constant shares that value.
	 */
	public static final int CHAPTER_TYPE_DEFAULT = 1;
	public static final int CHAPTER_TYPE_PANA_DIGA = 1;
	public static final int CHAPTER_TYPE_SONY_BDZ = 2;
	public static final int CHAPTER_TYPE_SHARP_AQUOS = 3;

	private ChapterParser parser;


	public ChapterList(String xml)
			throws IOException, DataFormatException {

	
		ChapterParser p = new ItemChapterParser();
		p.parse(xml);
		parser = p;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param type チャプター種別
	 * @param xml チャプターXML
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public ChapterList(String xml, int type)
			throws IOException, DataFormatException {

		Logger.debug("ChapterList", "type: " + type);
		ChapterParser p = null;

		// Any type other than 1, 2 or 3 throws DataFormatException before any parsing starts.
		switch (type) {
		case CHAPTER_TYPE_PANA_DIGA:
			p = new ItemChapterParser();
			break;
		case CHAPTER_TYPE_SONY_BDZ:
			p = new PointChapterParser();
			break;
		case CHAPTER_TYPE_SHARP_AQUOS:
			p = new IndexedChapterParser();
			break;
		default:
			throw new  DataFormatException();
		}

		// Exceptions from parse, including NumberFormatException on bad numbers, pass out of the
		// constructor uncaught.
		p.parse(xml);
		parser = p;
	}

	/**
	 * 先頭99件のチャプター情報を取得.
	 * 
	 */
	public String getChapterInfo() {
		// Joins at most the first 99 times, so [0, 60000, 125000] gives 0,60000,125000; an empty
		// list gives null rather than an empty string.
		String info = null;
		int fromIndex = 0;
		int toIndex = 99;
		List<Integer> list = parser.getTimeCodes();
		if (list.size() < toIndex) {
			toIndex = list.size();
		}
		for (int i = fromIndex; i < toIndex; i++) {
			if (info == null) {
				info = String.valueOf(list.get(i));
			}
			else {
				info = info + "," + list.get(i);
			}
		}
		Logger.debug("ChapterList", "ChapterInfo:" + info);
		return info;
	}

	/**
	 * チャプターXMLを取得.
	 * 
	 */
	public String getChapterListXml() {
		if (parser == null) {
			return null;
		}
		else {
			return parser.getXml();
		}
	}

	/**
	 * チャプター数を取得.
	 * 
	 */
	public int getCount() {
		// -1 stands for no parser; for the item format the count is the declared Total, and for
		// the others it is the number of parsed chapters.
		if (parser == null) {
			return -1;
		}
		else {
			return parser.getCount();
		}
	}
	/**
	 * 対応する同期情報を取得.
	 * 
	 */
	public List<Integer> getTimeCodeList() {
		if (parser == null) {
			return null;
		}
		else {
			return parser.getTimeCodes();
		}
	}

	/**
	 * Each implementation parses once and then holds the source text, the count and the ordered
	 * time list.
	 */
	private static interface ChapterParser {
		public void parse(String xml)
			throws IOException, DataFormatException;
		public String getXml();
		public int getCount();
		public List<Integer> getTimeCodes();
	}

	/**
	 * Reads Item elements whose Index and TimeCode children give a chapter number and an h:m:s
	 * time.
	 */
	private static class ItemChapterParser implements ChapterParser {
		String xml;
		int total;
		List<Integer> timeCodes = null;

		public String getXml() {
			return this.xml;
		}

		public void parse(String xml)
			throws IOException, DataFormatException {

			TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();

			XmlPullParser parser = Xml.newPullParser();

			if (xml == null) {
				throw new IllegalArgumentException();
			}
			this.xml = xml;

			try {
				parser.setInput(new StringReader(xml));
				int eventType = XmlPullParser.START_DOCUMENT;
				String tag = null;
				// -1 means not yet seen, and an Item is stored only when both its Index and its
				// TimeCode were read.
				int index = -1;
				int ms = -1;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();

					switch (eventType) {
						case XmlPullParser.START_TAG:
							// Only the most recent start tag is tracked, and any end tag clears
							// it, so text between elements is not taken as a value.
							tag = parser.getName();
							break;
						case XmlPullParser.TEXT:
							if (tag != null) {
								// Only the first Total element counts. It sizes the list, clamped
								// to 0 through 999, and getCount reports it as given, not the
								// number of items parsed.
								if ((timeCodes == null) && (tag.compareToIgnoreCase("Total") == 0)) {
									String txt = parser.getText();
									total = Integer.parseInt(txt);
									timeCodes = new ArrayList<Integer>(Math.max(0, Math.min(total, 999)));
								}
								else {
									if (tag.compareToIgnoreCase("Index") == 0) {
										String txt = parser.getText();
										index = Integer.parseInt(txt);
									}
									else if(tag.compareToIgnoreCase("TimeCode") == 0) {
										String txt = parser.getText();
										ms = (int) (new TimeCode(txt)).getMillis();
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().compareToIgnoreCase("Item") == 0) {
								if ((index != -1) && ((ms != -1))) {
									// A repeated Index rejects the whole document.
									if (map.containsKey(index)) {
										throw new DataFormatException();
									}
									map.put(index, ms);
								}
								// These are reset after every Item, so an Item missing one part
								// does not borrow a value from the one before.
								index = -1;
								ms = -1;
								tag = null;
							}
							else {
								tag = null;
							}
							break;
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
					}
				}
			} catch (XmlPullParserException ex) {
				throw new DataFormatException();
			}

			// With no Total element, the list is created here, so getTimeCodes returns a list
			// after a successful parse.
			if (timeCodes == null) {
				timeCodes = new ArrayList<Integer>();
			}

			// TreeMap keys iterate in ascending order, so times come out sorted by Index rather
			// than by document order, and only the first 999 are kept.
			Iterator<Integer> it = map.keySet().iterator();
			for (int i = 0; i < 999 && it.hasNext(); i++) {
				Integer key = it.next();
				timeCodes.add(map.get(key));
			}
		}

		public int getCount() {
			return total;
		}

		public List<Integer> getTimeCodes() {
			return timeCodes;
		}
	}

	/**
	 * Reads chapter elements with a number attribute and a chapter_point child holding seconds.
	 */
	private static class PointChapterParser implements ChapterParser {
		String xml;
		List<Integer> timeCodes = new ArrayList<Integer>();

		public String getXml() {
			return this.xml;
		}

		public void parse(String xml) 
						throws IOException, DataFormatException {

			TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();

			XmlPullParser parser = Xml.newPullParser();

			if (xml == null) {
				throw new IllegalArgumentException();
			}
			this.xml = xml;

			try {
				parser.setInput(new StringReader(xml));
				int eventType = XmlPullParser.START_DOCUMENT;
				String tag = null;
				int number = -1;
				int ms = -1;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();

					switch (eventType) {
						case XmlPullParser.START_TAG:
							tag = parser.getName();
							// A chapter tag without a number attribute passes null to
							// Integer.parseInt, which throws NumberFormatException.
							if(tag.compareToIgnoreCase("chapter") == 0){
								String num = parser.getAttributeValue(null, "number");
								number = Integer.parseInt(num);
							}
							break;
						case XmlPullParser.TEXT:
							if (tag != null) {
								if (tag.compareToIgnoreCase("chapter_point") == 0) {
									// Seconds become whole milliseconds by truncation: 12.3456
									// gives 12345.6 and then 12345.
									Double txt = Double.parseDouble(parser.getText());
									txt = txt * (double)1000;
									ms = (int) (new TimeCode(txt.intValue())).getMillis();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// tag is cleared before the name check, so text after any closing tag
							// is ignored.
							tag = null;
							if (parser.getName().compareToIgnoreCase("chapter") == 0) {
								if ((number != -1) && (ms != -1)) {
									if (map.containsKey(number)) {
										throw new DataFormatException();
									}
									map.put(number, ms);
								}
								number = -1;
								ms = -1;
							}
							break;
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
					}
				}
			} catch (XmlPullParserException ex) {
				throw new DataFormatException();
			}

			Iterator<Integer> it = map.keySet().iterator();
			for (int i = 0; i < 999 && it.hasNext(); i++) {
				Integer key = it.next();
				timeCodes.add(map.get(key));
			}

			if (timeCodes == null) {
				timeCodes = new ArrayList<Integer>();
			}
		}

		public int getCount() {
			if (timeCodes == null) {
				return -1;
			}
			else {
				return timeCodes.size();
			}
		}

		public List<Integer> getTimeCodes() {
			return timeCodes;
		}
	}

	/**
	 * Reads chapter elements whose index attribute is the key and whose own text is the h:m:s
	 * time.
	 */
	private static class IndexedChapterParser implements ChapterParser {
		String xml;
		List<Integer> timeCodes = new ArrayList<Integer>();

		public String getXml() {
			return this.xml;
		}

		public void parse(String xml) 
						throws IOException, DataFormatException {
			TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();

			XmlPullParser parser = Xml.newPullParser();

			if (xml == null) {
				throw new IllegalArgumentException();
			}
			this.xml = xml;

			try {
				parser.setInput(new StringReader(xml));
				int eventType = XmlPullParser.START_DOCUMENT;
				String tag = null;
				int index = -1;
				int ms = -1;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();

					switch (eventType) {
						case XmlPullParser.START_TAG:
							tag = parser.getName();
							if(tag.compareToIgnoreCase("chapter") == 0){
								String idx = parser.getAttributeValue(null, "index");
								index = Integer.parseInt(idx);
							}
							break;
						case XmlPullParser.TEXT:
							if (tag != null) {
								// Here the time is the chapter element's own text, not the text of
								// a child.
								if(tag.compareToIgnoreCase("chapter") == 0) {
									String txt = parser.getText();
									ms = (int) (new TimeCode(txt)).getMillis();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							tag = null;
							if (parser.getName().compareToIgnoreCase("chapter") == 0) {
								if ((index != -1) && ((ms != -1))) {
									if (map.containsKey(index)) {
										throw new DataFormatException();
									}
									map.put(index, ms);
								}
								index = -1;
								ms = -1;
							}
							break;
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
					}
				}
			} catch (XmlPullParserException ex) {
				throw new DataFormatException();
			}

			Iterator<Integer> it = map.keySet().iterator();
			for (int i = 0; i < 999 && it.hasNext(); i++) {
				Integer key = it.next();
				timeCodes.add(map.get(key));
			}

			if (timeCodes == null) {
				timeCodes = new ArrayList<Integer>();
			}
		}

		public int getCount() {
			if (timeCodes == null) {
				return -1;
			}
			else {
				return timeCodes.size();
			}
		}

		public List<Integer> getTimeCodes() {
			return timeCodes;
		}
	}
	
	/**
	 * Holds a time in milliseconds, built either from a millisecond count or from h:m:s text.
	 */
	private static class TimeCode {
		private int millis = 0;
		
		public TimeCode(int millis) {
			this.millis = millis;
		}
		
		public TimeCode(String timeCode) {
			// Needs at least three colon-separated parts, or an ArrayIndexOutOfBoundsException
			// follows; hours and minutes must be whole numbers, and seconds may have a fraction.
			// For example, 01:02:03.5 gives 3600000 + 120000 + 3500 = 3723500.
			String[] timeElements = timeCode.split(":");
			millis += Integer.parseInt(timeElements[0]) * 3600 * 1000;
			millis += Integer.parseInt(timeElements[1]) * 60 * 1000;
			
			// The seconds are added in double arithmetic and the total is truncated to int,
			// dropping any part below a millisecond.
			millis = (int) (Double.parseDouble(timeElements[2]) * 1000.0 + millis);
		}
		
		public long getMillis() {
			return millis;
		}
	}
}
