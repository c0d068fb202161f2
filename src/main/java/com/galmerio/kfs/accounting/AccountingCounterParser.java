package com.galmerio.kfs.accounting;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.FieldGroup;
import com.galmerio.kfs.model.FieldSpec;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Class AccountingCounterParser.
 */
public class AccountingCounterParser {

	/** The Constant ns. */
	private static final String ns = null;
	
	/** The context. */
	private Context context;
	
	/** The activity. */
	private AppCompatActivity activity;

	/**
	 * Instantiates a new accounting counter parser.
	 *
	 * @param ctx the ctx
	 */
	public AccountingCounterParser(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Parses the counter XML from the given stream and closes the stream.
	 *
	 * @param in the in
	 * @return the field group
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FieldGroup parse(InputStream in) throws XmlPullParserException,
			IOException {
		// The stream is closed in finally, so it is closed on success and on parse errors alike.
		// Callers must not reuse it.
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Namespaces are off, so tag names are matched as plain local strings and the ns
			// constant stays null.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// The first nextTag moves to the document's root start tag. The second moves to its
			// first child, which parseCounterData requires to be all_counter or it throws
			// XmlPullParserException.
			parser.nextTag();
			parser.nextTag();
			return parseCounterData(parser);
		} finally {
			in.close();
		}
	}

	/**
	 * Builds the counter map.
	 *
	 * @return the map
	 */
	private Map<String, FieldSpec> buildCounterMap() {

		Map<String, FieldSpec> fields = new LinkedHashMap<String, FieldSpec>();

		for (String counterName : Arrays.asList("FUNCTION",
				"FUNCTION_COPIER",
				"FUNCTION_PRINTER",
				"FUNCTION_FAX",
				"FUNCTION_TOTAL",
				"PAPERSIZE",
				"PAPERSIZE_A3",
				"PAPERSIZE_B4",
				"PAPERSIZE_A4",
				"PAPERSIZE_B5",
				"PAPERSIZE_A5",
				"PAPERSIZE_FOLIO",
				"PAPERSIZE_LEDGER",
				"PAPERSIZE_LEGAL",
				"PAPERSIZE_LETTER",
				"PAPERSIZE_STATEMENT",
				"PAPERSIZE_BANNER_1",
				"PAPERSIZE_BANNER_2",
				"PAPERSIZE_OTHER_1",
				"PAPERSIZE_OTHER_2",
				"KEY_DUPLEX",
				"DUPLEX_1",
				"DUPLEX_2",
				"MULTIPAGE",
				"MULTIPAGE_1",
				"MULTIPAGE_2",
				"MULTIPAGE_4",
				"SCANNED",
				"SCANNED_COPIER",
				"SCANNED_FAX",
				"SCANNED_OTHER",
				"SCANNED_TOTAL",
				"LIFE_COUNT",
				"LIFE_COUNT_TOTAL",
				"LIFE_COUNT_COLOR")) {
			addCounterLabel(fields, counterName);
		}
		return fields;
	}

	/**
	 * Adds the counter label.
	 *
	 * @param fields the fields
	 * @param label the label
	 */
	private void addCounterLabel(Map<String, FieldSpec> fields,
			final String label) {
		// A fresh spec is created for every label, so each key owns its own FieldSpec even when
		// two labels share the same display string.
		final FieldSpec spec = new FieldSpec();
		// The context must be an AppCompatActivity; any other Context type makes this cast throw
		// ClassCastException. A null context returns here, and the label is then never added to
		// the map.
		activity = (AppCompatActivity)this.context;
		if(activity == null)
			return;
		
		// The name and required flag are set inside a Runnable passed to runOnUiThread. When this
		// runs off the UI thread, the spec is put into the map below before those values are
		// filled in. Only the counter values written later by the parse methods are set on the
		// calling thread.
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
				// Only the group header labels (FUNCTION, PAPERSIZE, KEY_DUPLEX, MULTIPAGE,
				// SCANNED and LIFE_COUNT) are marked required. Child labels only get a display
				// name.
				if (label.equals("FUNCTION")) {
					spec.setRequired(true);
					spec.setFieldName(context.getString(R.string.COUNTER_FUNCTION));
				} else if (label.equals("FUNCTION_COPIER") || label.equals("SCANNED_COPIER")) {
					spec.setFieldName(context.getString(R.string.COUNTER_COPIER));
				} else if (label.equals("FUNCTION_PRINTER")) {
					spec.setFieldName(context.getString(R.string.COUNTER_PRINTER));
				} else if (label.equals("FUNCTION_FAX") || label.equals("SCANNED_FAX")) {
					spec.setFieldName(context.getString(R.string.COUNTER_FAX));
				} else if (label.equals("FUNCTION_TOTAL") || label.equals("SCANNED_TOTAL")) {
					spec.setFieldName(context.getString(R.string.COUNTER_TOTAL));
				} else if (label.equals("PAPERSIZE")) {
					spec.setRequired(true);
					spec.setFieldName(context.getString(R.string.COUNTER_PAPERSIZE));
				} else if (label.equals("PAPERSIZE_A3")) {
					spec.setFieldName(context.getString(R.string.COUNTER_A3));
				} else if (label.equals("PAPERSIZE_B4")) {
					spec.setFieldName(context.getString(R.string.COUNTER_B4));
				} else if (label.equals("PAPERSIZE_A4")) {
					spec.setFieldName(context.getString(R.string.COUNTER_A4));
				} else if (label.equals("PAPERSIZE_B5")) {
					spec.setFieldName(context.getString(R.string.COUNTER_B5));
				} else if (label.equals("PAPERSIZE_A5")) {
					spec.setFieldName(context.getString(R.string.COUNTER_A5));
				} else if (label.equals("PAPERSIZE_FOLIO")) {
					spec.setFieldName(context.getString(R.string.COUNTER_FOLIO));
				} else if (label.equals("PAPERSIZE_LEDGER")) {
					spec.setFieldName(context.getString(R.string.COUNTER_LEDGER));
				} else if (label.equals("PAPERSIZE_LEGAL")) {
					spec.setFieldName(context.getString(R.string.COUNTER_LEGAL));
				} else if (label.equals("PAPERSIZE_LETTER")) {
					spec.setFieldName(context.getString(R.string.COUNTER_LETTER));
				} else if (label.equals("PAPERSIZE_STATEMENT")) {
					spec.setFieldName(context.getString(R.string.COUNTER_STATEMENT));
				} else if (label.equals("PAPERSIZE_BANNER_1")) {
					spec.setFieldName(context.getString(R.string.COUNTER_BANNER_1));
				} else if (label.equals("PAPERSIZE_BANNER_2")) {
					spec.setFieldName(context.getString(R.string.COUNTER_BANNER_2));
				} else if (label.equals("PAPERSIZE_OTHER_1")) {
					spec.setFieldName(context.getString(R.string.COUNTER_OTHER_1));
				} else if (label.equals("PAPERSIZE_OTHER_2")) {
					spec.setFieldName(context.getString(R.string.COUNTER_OTHER_2));
				} else if (label.equals("KEY_DUPLEX")) {
					spec.setRequired(true);
					spec.setFieldName(context.getString(R.string.COUNTER_DUPLEX));
				} else if (label.equals("DUPLEX_1")) {
					spec.setFieldName(context.getString(R.string.COUNTER_SINGLE_DUPLEX));
				} else if (label.equals("DUPLEX_2")) {
					spec.setFieldName(context.getString(R.string.COUNTER_DUPLEX));
				} else if (label.equals("MULTIPAGE")) {
					spec.setRequired(true);
					spec.setFieldName(context.getString(R.string.COUNTER_MULTIPAGE));
				} else if (label.equals("MULTIPAGE_1")) {
					spec.setFieldName(context.getString(R.string.COUNTER_MULTIPAGE_1));
				} else if (label.equals("MULTIPAGE_2")) {
					spec.setFieldName(context.getString(R.string.COUNTER_MULTIPAGE_2));
				} else if (label.equals("MULTIPAGE_4")) {
					spec.setFieldName(context.getString(R.string.COUNTER_MULTIPAGE_4));
				} else if (label.equals("SCANNED")) {
					spec.setRequired(true);
					spec.setFieldName(context.getString(R.string.COUNTER_SCANNED));
				} else if (label.equals("SCANNED_OTHER")) {
					spec.setFieldName(context.getString(R.string.COUNTER_OTHER));
				} else if (label.equals("LIFE_COUNT")){
					 spec.setRequired(true);
					 spec.setFieldName(context.getString(R.string.COUNTER_LIFE_COUNT));
				} else if (label.equals("LIFE_COUNT_TOTAL")) {
					spec.setFieldName(context.getString(R.string.COUNTER_LIFE_COUNT));
				} else if (label.equals("LIFE_COUNT_COLOR")) {
					spec.setFieldName(context.getString(R.string.COUNTER_COLOR_LIFE_COUNT));
				} }
		    });
			
		// The map is a LinkedHashMap, so display order follows the order of the list in
		// buildCounterMap.
		fields.put(label, spec);
	}

	/**
	 * Parses the counter data.
	 *
	 * @param parser the parser
	 * @return the field group
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws XmlPullParserException the xml pull parser exception
	 */
	private FieldGroup parseCounterData(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		FieldGroup group = new FieldGroup();
		// The map is built before parsing, so every known key exists with its label, even when the
		// XML never mentions it.
		Map<String, FieldSpec> fields = buildCounterMap();
		String name = null;

		parser.require(XmlPullParser.START_TAG, ns, "all_counter");
		// This loop ends at all_counter's end tag. Unknown children are skipped whole, so new
		// elements in the XML do not break parsing.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();
			if (name.equals("device_id")) {
				// The device id goes into the group code, and the time text goes into the group
				// name.
				group.setCode(readText(parser, name));
			} else if (name.equals("time")) {
				group.setName(readText(parser, name));
			} else if (name.equals("accounting_counter")) {
				parseAccountingCounter(parser, fields, name);
			} else if (name.equals("device_life_counter")) {
				parseLifeCounter(parser, fields, name);
			} else {
				skipElement(parser);
			}
		}
		group.setFields(fields);
		return group;
	}

	/**
	 * Parses the life counter.
	 *
	 * @param parser the parser
	 * @param fields the fields
	 * @param nodeName the node name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parseLifeCounter(XmlPullParser parser,
			Map<String, FieldSpec> fields, String nodeName) 
					throws XmlPullParserException, IOException {
		
		String tag = null;
		parser.require(XmlPullParser.START_TAG, ns, nodeName);
		// This loop stops at the end tag of the current element. Every handler below must consume
		// its element fully for the loop to stay aligned.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			tag = parser.getName();
			if (tag.equals("counter")) {
				// Life counters use the same set-value path as the scan counters, so they replace
				// their value rather than summing.
				setCounterValue(fields, parser, "LIFE_COUNT_TOTAL", "counter");
			} else if (tag.equals("color_counter")) {
				setCounterValue(fields, parser, "LIFE_COUNT_COLOR", "color_counter");
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parses the accounting counter.
	 *
	 * @param parser the parser
	 * @param fields the fields
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parseAccountingCounter(XmlPullParser parser,
			Map<String, FieldSpec> fields, String name)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, name);
		// This element holds three sections: writing, reading and paper size. Each is handled by
		// its own method.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String childName = parser.getName();
			if (childName.equals("accounting_writing_counter")) {
				parsePrintCounter(fields, parser, childName);
			} else if (childName.equals("accounting_reading_counter")) {
				parseScanCounter(fields, parser, childName);
			} else if (childName.equals("accounting_paper_size_counter")) {
				parsePaperSizeCounter(fields, parser, childName);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parses the paper size counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parsePaperSizeCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String name) throws XmlPullParserException,
			IOException {

		parser.require(XmlPullParser.START_TAG, ns, name);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String childName = parser.getName();
			if (childName.equals("accounting_print_a3_counter")) {
				// Each paper size maps to one fixed key. Its color and black-and-white children
				// both add into that key, but never into FUNCTION_TOTAL.
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_A3", childName);
			} else if (childName.equals("accounting_print_b4_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_B4", childName);
			} else if (childName.equals("accounting_print_a4_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_A4", childName);
			} else if (childName.equals("accounting_print_b5_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_B5", childName);
			} else if (childName.equals("accounting_print_a5_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_A5", childName);
			} else if (childName.equals("accounting_print_folio_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_FOLIO", childName);
			} else if (childName.equals("accounting_print_ledger_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_LEDGER", childName);
			} else if (childName.equals("accounting_print_legal_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_LEGAL", childName);
			} else if (childName.equals("accounting_print_letter_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_LETTER", childName);
			} else if (childName.equals("accounting_print_statement_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_STATEMENT", childName);
			} else if (childName.equals("accounting_print_banner1_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_BANNER_1", childName);
			} else if (childName.equals("accounting_print_banner2_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_BANNER_2", childName);
			} else if (childName.equals("accounting_print_other1_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_OTHER_1", childName);
			} else if (childName.equals("accounting_print_other2_counter")) {
				parsePrintSizeCounter(fields, parser, "PAPERSIZE_OTHER_2", childName);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parses the print size counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param key the key
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parsePrintSizeCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String key, String name)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, name);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String childName = parser.getName();
			// Color and single color share the color path, so both add into the key's max value.
			if (childName.equals("color") || childName.equals("single_color")) {
				parseColorCounter(fields, parser, key, childName);
			} else if (childName.equals("black_and_white")) {
				accumulateCounter(fields, parser, key, childName);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parses the scan counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parseScanCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String name) throws XmlPullParserException,
			IOException {

		parser.require(XmlPullParser.START_TAG, ns, name);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String childName = parser.getName();
			if (childName.equals("accounting_scan_fax_counter")) {
				setCounterValue(fields, parser, "SCANNED_FAX", childName);
			} else if (childName.equals("accounting_scan_copy_counter")) {
				setCounterValue(fields, parser, "SCANNED_COPIER", childName);
			} else if (childName.equals("accounting_scan_other_counter")) {
				setCounterValue(fields, parser, "SCANNED_OTHER", childName);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parses the print counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parsePrintCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String name) 
					throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, ns, name);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String childName = parser.getName();
			if (childName.equals("accounting_print_fullcolor_copy_counter")) {
				// Full color and single color copies both add into FUNCTION_COPIER's color part.
				parseColorCounter(fields, parser, "FUNCTION_COPIER", childName);
			} else if (childName.equals("accounting_print_single_color_copy_counter")) {
				parseColorCounter(fields, parser, "FUNCTION_COPIER", childName);
			} else if (childName.equals("accounting_print_color_printer_counter")) {
				parseColorCounter(fields, parser, "FUNCTION_PRINTER", childName);
			} else if (childName.equals("accounting_print_black_and_white_copy_counter")) {
				accumulateCounter(fields, parser, "FUNCTION_COPIER", childName);
			} else if (childName.equals("accounting_print_black_and_white_printer_counter")) {
				accumulateCounter(fields, parser, "FUNCTION_PRINTER", childName);
			} else if (childName.equals("accounting_print_black_and_white_fax_counter")) {
				accumulateCounter(fields, parser, "FUNCTION_FAX", childName);
			} else if (childName.equals("accounting_print_duplex_1sided_counter")) {
				// Duplex and multipage values replace the stored count rather than adding to it.
				setCounterValue(fields, parser, "DUPLEX_1", childName);
			} else if (childName.equals("accounting_print_duplex_2sided_counter")) {
				setCounterValue(fields, parser, "DUPLEX_2", childName);
			} else if (childName.equals("accounting_print_combine_none_counter")) {
				setCounterValue(fields, parser, "MULTIPAGE_1", childName);
			} else if (childName.equals("accounting_print_combine_2in1_counter")) {
				setCounterValue(fields, parser, "MULTIPAGE_2", childName);
			} else if (childName.equals("accounting_print_combine_4in1_counter")) {
				setCounterValue(fields, parser, "MULTIPAGE_4", childName);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Accumulate counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param key the key
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void accumulateCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String key, String name)
			throws XmlPullParserException, IOException {

		// The field values have fixed roles. Decimals holds the combined count for the key, min
		// value holds the black-and-white part, and max value holds the color part. For example,
		// copier black-and-white 100 and full color 40 give min 100, max 40 and decimals 140.
		FieldSpec fs = new FieldSpec();
		FieldSpec spec = fields.get(key);
		// Note: stored in minimum value
		int value = Integer.parseInt(readText(parser, name));
		if (spec != null) {
			// The min value is replaced, not added to, so a second black-and-white element for the
			// same key keeps only the last value here. Decimals, by contrast, keeps summing.
			spec.setMinValue(value);
			if(name.equals("accounting_print_black_and_white_fax_counter") && DeviceDetailsScreen.isDeviceColored)
				spec.setVisible(true);
			// -1 means the count has not been set yet, so the first value starts the sum instead
			// of being added to -1.
			spec.setDecimals((spec.getDecimals() != -1 ? spec.getDecimals()
					+ value : value));
			fs = spec;
		}
		// If the key was not in the map, an empty FieldSpec is stored under it, and only the total
		// and parent flag reflect the value.
		fields.put(key, fs);
		markParentCounter(fields, key);
		// A black-and-white value goes into the total's min value, and the color value argument is
		// 0.
		updateFunctionTotal(fields, key, value, 0);
	}

	/**
	 * Parses the color counter.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param key the key
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parseColorCounter(Map<String, FieldSpec> fields,
			XmlPullParser parser, String key, String name)
			throws XmlPullParserException, IOException {

		FieldSpec fs = new FieldSpec();
		FieldSpec spec = fields.get(key);
		// Both full color and single color elements land here, so for one key their values add
		// into the same max value and decimals.
		int value = Integer.parseInt(readText(parser, name));
		if (spec != null) {
			int decimals = spec.getDecimals();
			int maxValue = spec.getMaxValue();
			// -1 is normalised to 0 before summing, so an unset field counts as zero. For example,
			// unset plus 25 stores 25.
			maxValue = (maxValue != -1) ? maxValue : 0;
			decimals = (decimals != -1) ? decimals : 0;
			if(DeviceDetailsScreen.isDeviceColored)
				spec.setVisible(true);
			spec.setMaxValue(maxValue + value);
			spec.setDecimals(decimals + value);
			fs = spec;
		}
		fields.put(key, fs);
		markParentCounter(fields, key);
		// A color value goes into the total's max value, and the black-and-white argument is 0.
		updateFunctionTotal(fields, key, 0, value);
	}

	/**
	 * Update function total.
	 *
	 * @param fields the fields
	 * @param key the key
	 * @param val1 the val1
	 * @param val2 the val2
	 */
	private void updateFunctionTotal(Map<String, FieldSpec> fields, String key,
			int val1, int val2) {

		FieldSpec totalFieldSpec;
		// Only child keys such as FUNCTION_COPIER feed the total. Paper size, duplex and scan keys
		// never do, so the total counts each printed page once. The header key FUNCTION itself is
		// excluded.
		if (key.contains("FUNCTION") && !key.equals("FUNCTION")) {
			totalFieldSpec = fields.get("FUNCTION_TOTAL");
			if (totalFieldSpec != null) {
				fields.put("FUNCTION_TOTAL",
						addToTotal(totalFieldSpec, val1, val2));
			}
		}
	}

	/**
	 * Adds the values to the total.
	 *
	 * @param total the total
	 * @param val1 the val1
	 * @param val2 the val2
	 * @return the field spec
	 */
	private FieldSpec addToTotal(FieldSpec total, int val1, int val2) {

		int minVal;
		int maxVal;
		int decimals;

		if (total != null) {
			minVal = total.getMinValue();
			maxVal = total.getMaxValue();
			decimals = total.getDecimals();
			minVal = (minVal != -1) ? minVal : 0;
			maxVal = (maxVal != -1) ? maxVal : 0;
			decimals = (decimals != -1) ? decimals : 0;
			if(DeviceDetailsScreen.isDeviceColored)
				total.setVisible(true);
			total.setMinValue(minVal + val1);
			total.setMaxValue(maxVal + val2);
			// Decimals takes both parts. For example, a total of min 100 and max 40 plus a
			// black-and-white 10 becomes min 110, max 40 and decimals 150.
			total.setDecimals(decimals + val2 + val1);
		}
		return total;
	}

	/**
	 * Sets the counter value.
	 *
	 * @param fields the fields
	 * @param parser the parser
	 * @param key the key
	 * @param name the name
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void setCounterValue(Map<String, FieldSpec> fields,
			XmlPullParser parser, String key, String name)
			throws XmlPullParserException, IOException {

		FieldSpec fs = new FieldSpec();
		FieldSpec spec = fields.get(key);
		int value = Integer.parseInt(readText(parser, name));
		// Unlike accumulateCounter, this replaces decimals. A repeated element for the same key
		// keeps only its last value, while SCANNED_TOTAL still adds every occurrence.
		fs = (spec != null) ? spec : fs;
		fs.setDecimals(value);
		fields.put(key, fs);
		markParentCounter(fields, key);
		// Only keys containing SCANNED change a total here. Duplex, multipage and life counters
		// pass through without effect.
		updateScannedTotal(fields, key, value);
	}

	/**
	 * Mark parent counter.
	 *
	 * @param fields the fields
	 * @param key the key
	 */
	private void markParentCounter(Map<String, FieldSpec> fields, String key) {
		// The order of these checks matters because the tests match substrings. Each branch flags
		// only the first group whose name (for duplex, the DUPLEX part of it) the key contains.
		if (key.contains("FUNCTION")) {
			flagCounter(fields, "FUNCTION");
		} else if (key.contains("PAPERSIZE")) {
			flagCounter(fields, "PAPERSIZE");
		} else if (key.contains("DUPLEX")) {
			flagCounter(fields, "KEY_DUPLEX");
		} else if (key.contains("MULTIPAGE")) {
			flagCounter(fields, "MULTIPAGE");
		} else if (key.contains("SCANNED")) {
			flagCounter(fields, "SCANNED");
		} else if (key.contains("LIFE_COUNT")) {
			flagCounter(fields, "LIFE_COUNT");
		}
	}

	/**
	 * Flag counter.
	 *
	 * @param fields the fields
	 * @param key the key
	 */
	private void flagCounter(Map<String, FieldSpec> fields, String key) {
		FieldSpec spec = fields.get(key);
		if (spec != null) {
			// Editable marks a header as having at least one child counter that was actually read
			// from the XML.
			spec.setEditable(true);
			fields.put(key, spec);
		}
	}

	/**
	 * Update scanned total.
	 *
	 * @param fields the fields
	 * @param key the key
	 * @param value the value
	 */
	private void updateScannedTotal(Map<String, FieldSpec> fields, String key,
			int value) {
		FieldSpec scannedFieldSpec;
		String name = "SCANNED_TOTAL";
		// The header key SCANNED is excluded, so only the copier, fax and other scan counts add to
		// SCANNED_TOTAL. For example, 5 + 7 + 3 gives 15.
		if (key.contains("SCANNED") && !key.equals("SCANNED")) {
			scannedFieldSpec = fields.get(name);
			if (scannedFieldSpec != null) {
				// -1 means unset and is treated as 0 before adding.
				int actualValue = scannedFieldSpec.getDecimals();
				actualValue = (actualValue != -1) ? actualValue : 0;
				scannedFieldSpec.setDecimals(actualValue + value);
				fields.put(name, scannedFieldSpec);
			}
		}
	}

	/**
	 * Skip element.
	 *
	 * @param parser the parser
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void skipElement(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The parser must sit on the start tag of the element being skipped. Otherwise the depth
		// count would end at the wrong element.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// The depth counts open tags from the element being skipped. It reaches zero on that
		// element's own end tag, so the caller's loop then continues with its next sibling.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Read text.
	 *
	 * @param parser the parser
	 * @param name the name
	 * @return the string
	 * @throws XmlPullParserException the xml pull parser exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private String readText(XmlPullParser parser, String name)
			throws XmlPullParserException, IOException {

		String text = "";
		parser.require(XmlPullParser.START_TAG, null, name);
		// If the element has no text, the parser is left on its end tag and an empty string is
		// returned. If it has text, nextTag moves to the end tag, so callers resume correctly
		// either way.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}
}
