/*
 * Collects stamp-card data from XML parse callbacks and answers lookups about a card's sheet
 * layout, capacity, image and explanation. The parser base calls onResourceStart to append a new
 * StampEntry, and onText for each named value. onText fills the newest entry, the author list, the
 * regular sheet size and explanation, or a per-tier value in stampValues. Every lookup method
 * shares one rule: a stampType of exactly "bronze", "silver", "gold" or "platinum" reads that
 * tier's value from stampValues, and any other string reads the regular field. Without reset or
 * clear between parses, entries and authors keep accumulating; stampValues is emptied only by
 * clearValues.
 */
package jp.gartador.copro.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

public class StampCard extends ResourceXmlParser {
	private String storeName = "StampData";
	/**
	 * When true, onResourceStart appends an entry only for the "list" path; reset sets it and
	 * clear turns it off.
	 */
	private boolean inList = false;
	/**
	 * Gains one element per author text even when no entry exists yet, so its size can differ from
	 * that of entries.
	 */
	private ArrayList<String> authors = new ArrayList<String>();
	/**
	 * Kept in parse order; onText always writes to the last element.
	 */
	private ArrayList<StampEntry> entries = new ArrayList<StampEntry>();
	/**
	 * Regular sheet size text such as "5×5", stored after the 5×20 fallback; null until a stamp
	 * value arrives.
	 */
	private String stampSize;
	/**
	 * Stamp count as text, set only by computeCapacity; an unrecognised sheet leaves the previous
	 * value in place.
	 */
	private String capacity;
	/**
	 * Per-tier values keyed like "BRONZE_COUNT", "BRONZE_EXPLAIN" and "BRONZE_SHEET"; a key that
	 * was never parsed reads as null.
	 */
	private HashMap<String, String> stampValues = new HashMap<String, String>();
	private String explanation = "";

	private void updateCapacity() {
		// "REGULAR" matches none of the lowercase tier names, so capacity is derived from
		// stampSize.
		computeCapacity("REGULAR");
	}

	/**
	 * One parsed record whose fields are set only by the outer onText, so date stays null if the
	 * created text cannot be used.
	 */
	public class StampEntry {
		private String author = "";
		private int qrStampsId = 0;
		private String date;

		public int getQrStampsId() {
			return qrStampsId;
		}

		public String getDate() {
			return date;
		}
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to getAuthorCount() - 1.
	 */
	public String getAuthor(int position) {
		return authors.get(position);
	}

	public void clear() {
		// Leaves list mode off, so every later resource start appends an entry; sheet sizes,
		// explanation and stampValues are kept.
		reset(false);
	}

	@Override
	protected void onResourceStart(String path) {
		// In list mode only "list" resources start an entry; other paths add nothing, and their
		// text goes to the current last entry.
		if (inList) {
			// add object at end of list
			if (!path.equals("list")) {
				return;
			}
			entries.add(new StampEntry());
		} else {
			entries.add(new StampEntry());
		}
	}

	@Override
	protected void onText(String path, String name, String value) {
		// Text is attached to the newest entry. Before any resource start there is none, so entry
		// fields are skipped while the card-level values below still apply.
		StampEntry entry = null;
		if (entries.size() > 0) {
			entry = entries.get(entries.size() - 1);
		}
		if (name.equals("author")) {
			authors.add(value);
			if (entry != null) {
				entry.author = value;
			}
		} else if (name.equals("qr_stamps_id")) {
			if (entry != null) {
				// Non-numeric text throws NumberFormatException out of this callback.
				entry.qrStampsId = Integer.valueOf(value).intValue();
			}
		} else if (name.equals("created")) {
			if (entry != null) {
				Date date = null;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// Unparseable text returns early and leaves the entry's date unset.
					date = sdf.parse(value);
				} catch(ParseException pe) {
					return;
				}
				
				// This locale string only chooses the intermediate pattern; the final month/day
				// output depends solely on whether it contains "th".
				String currentLanguage = Locale.getDefault().toString();
				String format = "MM-dd-yyyy HH:mm:ss";
				if (currentLanguage.contains("ja") || currentLanguage.equals("zh_TW") || currentLanguage.equals("yo")) {
					format = "yyyy-MM-dd HH:mm:ss";
				} else if (currentLanguage.contains("th") || currentLanguage.contains("vi")) {
					format = "dd-MM-yyyy HH:mm:ss";
				}
				// Formats the date, then parses it back through AppUtils.parseDate with the same
				// pattern; a null result leaves the date unset.
				Date calendar = AppUtils.parseDate(new SimpleDateFormat(format).format(date), format);

				if (calendar != null) {
					if (currentLanguage.contains("th")) {
						entry.date = new SimpleDateFormat("dd/MM").format(calendar);
					} else {
						entry.date = new SimpleDateFormat("MM/dd").format(calendar);
					}
				}
			}
		} else if (name.equals("stamp")) {
			stampSize = value;
			// outside Japanese, 5x20 sheets fall back to 5x5
			if(stampSize.equals("5\u00d720") && !RootActivityImpl.language.equals("ja")) {
				stampSize = "5\u00d75";
			}
			// Capacity is recomputed at once, so getCapacity reflects the regular sheet as soon as
			// its size is read; for example, "3×3" gives "9".
			updateCapacity();
		} else if (name.equals("stamp_explain")) {
			explanation = value;
		} else if (name.equals("stamp_bronze")) {
			stampValues.put("BRONZE_COUNT", value);
		} else if (name.equals("stamp_bronze_explain")) {
			stampValues.put("BRONZE_EXPLAIN", value);
		} else if (name.equals("stamp_bronze_seet")) {
			// Tier sheets get the same fallback, so outside "ja" computeCapacity and getCardImage
			// receive 5×5 instead of 5×20 for parsed tiers.
			if(value.equals("5\u00d720") && !RootActivityImpl.language.equals("ja")) {
				value = "5\u00d75";
			}
			stampValues.put("BRONZE_SHEET", value);
		} else if (name.equals("stamp_silver")) {
			stampValues.put("SILVER_COUNT", value);
		} else if (name.equals("stamp_silver_explain")) {
			stampValues.put("SILVER_EXPLAIN", value);
		} else if (name.equals("stamp_silver_seet")) {
			if(value.equals("5\u00d720") && !RootActivityImpl.language.equals("ja")) {
				value = "5\u00d75";
			}
			stampValues.put("SILVER_SHEET", value);
		} else if (name.equals("stamp_gold")) {
			stampValues.put("GOLD_COUNT", value);
		} else if (name.equals("stamp_gold_explain")) {
			stampValues.put("GOLD_EXPLAIN", value);
		} else if (name.equals("stamp_gold_seet")) {
			if(value.equals("5\u00d720") && !RootActivityImpl.language.equals("ja")) {
				value = "5\u00d75";
			}
			stampValues.put("GOLD_SHEET", value);
		} else if (name.equals("stamp_platinum")) {
			stampValues.put("PLATINUM_COUNT", value);
		} else if (name.equals("stamp_platinum_explain")) {
			stampValues.put("PLATINUM_EXPLAIN", value);
		} else if (name.equals("stamp_platinum_seet")) {
			if(value.equals("5\u00d720") && !RootActivityImpl.language.equals("ja")) {
				value = "5\u00d75";
			}
			stampValues.put("PLATINUM_SHEET", value);
		}
	}

	/**
	 * Resets only the entry list, the author list and list mode; stampSize, explanation, capacity
	 * and stampValues keep their parsed values.
	 */
	public void reset(boolean isList) {
		inList = isList;
		authors.clear();
		authors = new ArrayList<String>();
		entries.clear();
		entries = new ArrayList<StampEntry>();
	}

	/**
	 * Entries are indexed in the order their resources started; an invalid position throws
	 * IndexOutOfBoundsException.
	 */
	public StampEntry getEntry(int position) {
		return entries.get(position);
	}

	/**
	 * Replaces the tier map with an empty one, so later tier lookups read null until new values
	 * are parsed.
	 */
	public void clearValues() {
		if (stampValues != null) {
			stampValues.clear();
			stampValues = null;
		}
		stampValues = new HashMap<String, String>();
	}

	public String getCapacity() {
		return capacity;
	}

	public void computeCapacity(String stampType) {
		// A tier name reads that tier's sheet and anything else reads the regular one; a null
		// stampType throws NullPointerException.
		String stampSizeVal = stampSize;
		
		if ( stampType.equals("bronze") ) {
			
			stampSizeVal = stampValues.get("BRONZE_SHEET");
			
		} else if ( stampType.equals("silver") ) {
			
			stampSizeVal = stampValues.get("SILVER_SHEET");
			
		} else if ( stampType.equals("gold") ) {
			
			stampSizeVal = stampValues.get("GOLD_SHEET");
			
		} else if ( stampType.equals("platinum") ) {
			
			stampSizeVal = stampValues.get("PLATINUM_SHEET");
		}
		
		// Missing, empty or 5×5 sheets count as 25, so a tier with no parsed sheet yields "25"
		// rather than an error.
		if ( stampSizeVal == null || stampSizeVal.equals("") || stampSizeVal.equals("5\u00d75") ) {
			
			capacity = "25";
			
		} else if (stampSizeVal.equals("3\u00d71")) { // mult symbol
			
			capacity = "3";
			
		} else if (stampSizeVal.equals("3\u00d72")) {
			
			capacity = "6";
			
		} else if (stampSizeVal.equals("3\u00d73")) {
			
			capacity = "9";
			
		} else if (stampSizeVal.equals("4\u00d74")) {
			
			capacity = "16";
			
		} else if (stampSizeVal.equals("5\u00d72")) {
			
			capacity = "10";
			
		} else if (stampSizeVal.equals("5\u00d78")) {
			
			capacity = "40";
			
		} else if (stampSizeVal.equals("5\u00d76")) {
			
			capacity = "30";
			
		} else if (stampSizeVal.equals("5\u00d710")) {
			
			capacity = "50";
			
		} else if (stampSizeVal.equals("4\u00d73\uff0b1")) {
			
			// The composite 4×3+1 layout counts 12 plus 1, giving 13.
			capacity = "13";
			
		} else if (stampSizeVal.equals("5\u00d720")) {
			
			// Any other text matches no branch and leaves capacity at its previous value, which is
			// null before the first computation.
			capacity = "100";
		}
	}

	public int getAuthorCount() {
		return authors.size();
	}

	public String getSheet(String stampType) {
		// Returns the raw sheet text without the capacity defaults, so a tier that was never
		// parsed, or a regular sheet before any stamp value, yields null.
		String stampSizeVal = stampSize;
		if ( stampType.equals("bronze") ) {
			stampSizeVal = stampValues.get("BRONZE_SHEET");
		} else if ( stampType.equals("silver") ) {
			stampSizeVal = stampValues.get("SILVER_SHEET");
		} else if ( stampType.equals("gold") ) {
			stampSizeVal = stampValues.get("GOLD_SHEET");
		} else if ( stampType.equals("platinum") ) {
			stampSizeVal = stampValues.get("PLATINUM_SHEET");
		}
		return stampSizeVal;
	}
	
	public String getCardImage(String stampType) {
		
		// A null or empty type is treated as "regular", which matches no tier, so the regular
		// sheet decides the image.
		if ( stampType == null || stampType.isEmpty() || stampType.length() == 0 ) {
			stampType = "regular";
		}
		
		String stampSizeVal = stampSize;
		if ( stampType.equals("bronze") ) {
			stampSizeVal = stampValues.get("BRONZE_SHEET");
		} else if ( stampType.equals("silver") ) {
			stampSizeVal = stampValues.get("SILVER_SHEET");
		} else if ( stampType.equals("gold") ) {
			stampSizeVal = stampValues.get("GOLD_SHEET");
		} else if ( stampType.equals("platinum") ) {
			stampSizeVal = stampValues.get("PLATINUM_SHEET");
		}
		
		if ( stampSizeVal != null && !stampSizeVal.isEmpty() ) {
			
			// 3×1 and 4×3+1 each have one image for every tier. The other known sizes pick a
			// tier-suffixed file, or the plain file for any non-tier type.
			if ( stampSizeVal.equals("3\u00d71")) {
				return "stamp/stampcard_base3_1.png";
			} else if (stampSizeVal.equals("3\u00d72")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base3_2_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base3_2_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base3_2_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base3_2_platinum.png";
				} else {
					return "stamp/stampcard_base3_2.png";
				}
			} else if (stampSizeVal.equals("3\u00d73")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base3_3_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base3_3_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base3_3_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base3_3_platinum.png";
				} else {
					return "stamp/stampcard_base3_3.png";
				}
			} else if (stampSizeVal.equals("4\u00d74")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base4_4_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base4_4_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base4_4_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base4_4_platinum.png";
				} else {
					return "stamp/stampcard_base4_4.png";
				}
			} else if (stampSizeVal.equals("5\u00d72")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base4_3_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base4_3_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base4_3_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base4_3_platinum.png";
				} else {
					return "stamp/stampcard_base4_3.png";
				}
			} else if (stampSizeVal.equals("5\u00d75")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_5_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_5_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_5_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_5_platinum.png";
				} else {
					return "stamp/stampcard_base5_5.png";
				}
			} else if (stampSizeVal.equals("5\u00d78")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_8_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_8_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_8_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_8_platinum.png";
				} else {
					return "stamp/stampcard_base5_8.png";
				}
			} else if (stampSizeVal.equals("5\u00d76")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_6_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_6_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_6_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_6_platinum.png";
				} else {
					return "stamp/stampcard_base5_6.png";
				}
			} else if (stampSizeVal.equals("5\u00d710")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_10_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_10_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_10_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_10_platinum.png";
				} else {
					return "stamp/stampcard_base5_10.png";
				}
			} else if (stampSizeVal.equals("4\u00d73\uff0b1")) {
				return "stamp/stampcard_base4_4-3.png";
				
			} else if (stampSizeVal.equals("5\u00d720")) {
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_20_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_20_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_20_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_20_platinum.png";
				} else {
					return "stamp/stampcard_base5_20.png";
				}
			} else {
				// 5\u00d75
				if ( stampType.equals("bronze") ) {
					return "stamp/stampcard_base5_5_bronze.png";
				} else if ( stampType.equals("silver") ) {
					return "stamp/stampcard_base5_5_silver.png";
				} else if ( stampType.equals("gold") ) {
					return "stamp/stampcard_base5_5_gold.png";
				} else if ( stampType.equals("platinum") ) {
					return "stamp/stampcard_base5_5_platinum.png";
				} else {
					return "stamp/stampcard_base5_5.png";
				}
			}
		} else {
			// With no sheet text at all, the 5×5 image for the type is used, matching
			// computeCapacity's default of 25.
			if ( stampType.equals("bronze") ) {
				return "stamp/stampcard_base5_5_bronze.png";
			} else if ( stampType.equals("silver") ) {
				return "stamp/stampcard_base5_5_silver.png";
			} else if ( stampType.equals("gold") ) {
				return "stamp/stampcard_base5_5_gold.png";
			} else if ( stampType.equals("platinum") ) {
				return "stamp/stampcard_base5_5_platinum.png";
			} else {
				return "stamp/stampcard_base5_5.png";
			}
		}
	}
	
	public String getExplain(String stampType) {
		// The regular explanation defaults to the empty string, but a tier with no parsed
		// explanation returns null; a null stampType throws NullPointerException.
		String result = explanation;
		if ( stampType.equals("bronze") ) {
			result = stampValues.get("BRONZE_EXPLAIN");
		} else if ( stampType.equals("silver") ) {
			result = stampValues.get("SILVER_EXPLAIN");
		} else if ( stampType.equals("gold") ) {
			result = stampValues.get("GOLD_EXPLAIN");
		} else if ( stampType.equals("platinum") ) {
			result = stampValues.get("PLATINUM_EXPLAIN");
		}
		return result;
	}
}
