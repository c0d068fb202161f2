/*
 * Builds the choices for a named setting as a two-way map from option code to a label read from
 * the app's string resources. Each known key, or group of keys, selects a fixed set of codes; any
 * other key yields an empty map. A shared instance is kept in a static field, and the context
 * given to it is used for every label lookup.
 */
package com.galmerio.kfs.util;

import android.content.Context;

import com.google.common.collect.HashBiMap;
import com.galmerio.kfs.R;

public class SettingOptions {
	/**
	 * Set by every constructor call, so the most recently built instance is the one getInstance
	 * returns.
	 */
	static SettingOptions instance = null;

	/**
	 * Stored exactly as passed, with no conversion to the application context.
	 */
	Context context;

	public SettingOptions(Context context) {
		instance = this;
		this.context = context;
	}

	public static SettingOptions getInstance(Context context) {
		if (instance == null) {
			// No separate assignment is needed because the constructor already stores itself in
			// the static field.
			return new SettingOptions(context);
		}
		else {
			return instance;
		}
	}

	/**
	 * A null key throws from key.equals on the first comparison.
	 */
	public HashBiMap<String, String> getOptions(String key) {
		// The map is two-way, so a label can be looked back up to its code; putting a label
		// already held under a different code throws IllegalArgumentException, so every label in a
		// group must be distinct.
		HashBiMap<String, String> hash = HashBiMap.create();
		// Six paper-size keys share one list of 43 codes.
		if (key.equals("SETTING_DECK_PAPER_SIZE") || key.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE3")
		|| key.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE4") || key.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE5")
		|| key.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE6") || key.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE7")) {
			hash.put("MONARCH", context.getString(R.string.MM_MONARCH));
			hash.put("BUSINESS", context.getString(R.string.MM_BUSINESS));
			hash.put("INTERNAL_DL", context.getString(R.string.MM_INTERNAL_DL));
			hash.put("INTERNAL_C5", context.getString(R.string.MM_INTERNAL_C5));
			hash.put("EXECUTIVE", context.getString(R.string.MM_EXECUTIVE));
			hash.put("US_LETTER", context.getString(R.string.MM_US_LETTER));
			hash.put("US_LEGAL", context.getString(R.string.MM_US_LEGAL));
			hash.put("A4", context.getString(R.string.MM_A4));
			hash.put("JIS_B5", context.getString(R.string.MM_JIS_B5));
			hash.put("A3", context.getString(R.string.MM_A3));
			hash.put("B4", context.getString(R.string.MM_B4));
			hash.put("US_LEDGER", context.getString(R.string.MM_US_LEDGER));
			hash.put("A5", context.getString(R.string.MM_A5));
			hash.put("A6", context.getString(R.string.MM_A6));
			hash.put("JIS_B6", context.getString(R.string.MM_JIS_B6));
			hash.put("COMMERCIAL9", context.getString(R.string.MM_COMMERCIAL9));
			hash.put("COMMERCIAL6", context.getString(R.string.MM_COMMERCIAL6));
			hash.put("ISO_B5", context.getString(R.string.MM_ISO_B5));
			hash.put("CUSTOM1", context.getString(R.string.MM_CUSTOM1));
			hash.put("B4TOA4", context.getString(R.string.MM_B4TOA4));
			hash.put("A3TOA4", context.getString(R.string.MM_A3TOA4));
			hash.put("A4TOA498", context.getString(R.string.MM_A4TOA498));
			hash.put("STKTOA4", context.getString(R.string.MM_STKTOA4));
			hash.put("STKTOB4", context.getString(R.string.MM_STKTOB4));
			hash.put("CUSTOM2", context.getString(R.string.MM_CUSTOM2));
			hash.put("CUSTOM3", context.getString(R.string.MM_CUSTOM3));
			hash.put("CUSTOM4", context.getString(R.string.MM_CUSTOM4));
			hash.put("C4", context.getString(R.string.MM_C4));
			hash.put("HAGAKI", context.getString(R.string.MM_HAGAKI));
			hash.put("OFUKU_HAGAKI", context.getString(R.string.MM_OFUKU_HAGAKI));
			hash.put("OFICIO_II", context.getString(R.string.MM_OFICIO_II));
			hash.put("A3_WIDE", context.getString(R.string.MM_A3_WIDE));
			hash.put("LEDGER_WIDE", context.getString(R.string.MM_LEDGER_WIDE));
			hash.put("12X18", context.getString(R.string.MM_12X18));
			hash.put("8K", context.getString(R.string.MM_8K));
			hash.put("16K", context.getString(R.string.MM_16K));
			hash.put("COMPUTER_FORM", context.getString(R.string.MM_COMPUTER_FORM));
			hash.put("FLS", context.getString(R.string.MM_FLS));
			hash.put("STATEMENT", context.getString(R.string.MM_STATEMENT));
			hash.put("FOLIO", context.getString(R.string.MM_FOLIO));
			hash.put("YOUKEI_2", context.getString(R.string.MM_YOUKEI_2));
			hash.put("YOUKEI_4", context.getString(R.string.MM_YOUKEI_4));
			hash.put("LONG_ORIGINAL", context.getString(R.string.MM_LONG_ORIGINAL));
		} else if (key.equals("SETTING_PANCH_DESTINATION")) {
			hash.put("AUTO", context.getString(R.string.MM_AUTO));
			hash.put("JAPAN", context.getString(R.string.MM_JAPAN_METRIC));
			hash.put("INCH", context.getString(R.string.MM_INCH));
			hash.put("EUROPE", context.getString(R.string.MM_EUROPE_METRIC));
		} else if (key.equals("SETTING_COUNT_THRESHOLD_FULL_COLOR") || key.equals("SETTING_COUNT_THRESHOLD_MONO_COLOR")
			|| key.equals("SETTING_COUNT_THRESHOLD_MONOCHROME")) {
			hash.put("SINGLE_ALL", context.getString(R.string.MM_SINGLE_ALL));
			hash.put("DOUBLE_A3", context.getString(R.string.MM_DOUBLE_A3_LEDGER));
			hash.put("DOUBLE_B4", context.getString(R.string.MM_DOUBLE_B4));
			hash.put("DOUBLE_LEGAL", context.getString(R.string.MM_DOUBLE_LEGAL));
			hash.put("DOUBLE_FOLIO", context.getString(R.string.MM_DOUBLE_FOLIO));
		} else if (key.equals("SETTING_COLOR_TABLE_PRINTER_DEFAULT") || key.equals("SETTING_COLOR_TABLE_PRINTER_CUSTOM")) {
			hash.put("TYPE_CA", context.getString(R.string.MM_TYPE_CA));
			hash.put("TYPE_FJ", context.getString(R.string.MM_TYPE_FJ));
			hash.put("TYPE_HP", context.getString(R.string.MM_TYPE_HP));
			hash.put("TYPE_KO", context.getString(R.string.MM_TYPE_KO));
			hash.put("TYPE_KY", context.getString(R.string.MM_TYPE_KY));
			hash.put("TYPE_RH", context.getString(R.string.MM_TYPE_RH));
			hash.put("TYPE_TO", context.getString(R.string.MM_TYPE_TO));
		} else if (key.equals("SETTING_COLOR_TABLE_COPY_DEFAULT")) {
			hash.put("CTYPE_A1", context.getString(R.string.MM_CTYPE_A1));
			hash.put("CTYPE_CA", context.getString(R.string.MM_CTYPE_CA));
			hash.put("CTYPE_FJ", context.getString(R.string.MM_CTYPE_FJ));
			hash.put("CTYPE_KO", context.getString(R.string.MM_CTYPE_KO));
			hash.put("CTYPE_KY", context.getString(R.string.MM_CTYPE_KY));
			hash.put("CTYPE_SH", context.getString(R.string.MM_CTYPE_SH));
			hash.put("CTYPE_RH", context.getString(R.string.MM_CTYPE_RH));
			hash.put("CTYPE_TO", context.getString(R.string.MM_CTYPE_TO));
		} else if (key.equals("SETTING_COLOR_TABLE_COPY_CUSTOM")) {
			hash.put("CTYPE_A1", context.getString(R.string.MM_CTYPE_A1));
			hash.put("CTYPE_FU", context.getString(R.string.MM_CTYPE_FU));
			hash.put("CTYPE_KO", context.getString(R.string.MM_CTYPE_KO));
			hash.put("CTYPE_KY", context.getString(R.string.MM_CTYPE_KY));
			hash.put("CTYPE_SH", context.getString(R.string.MM_CTYPE_SH));
			hash.put("CTYPE_RH", context.getString(R.string.MM_CTYPE_RH));
			hash.put("CTYPE_TO", context.getString(R.string.MM_CTYPE_TO));
		} else if (key.equals("FAX_REMOTE_MODE")) {
			hash.put("REMOTE_MODE_ONE_SHOT", context.getString(R.string.MM_ONE));
			hash.put("REMOTE_MODE_CONTINUE", context.getString(R.string.MM_CONTINUE));
		} else if (key.equals("FAX_REG_G3_RX_EQR") || key.equals("FAX_REG_G3_TX_EQR")) {
			hash.put("G3_EQUALIZER_0", context.getString(R.string.MM_REG_G3_TX_EQR_0DB));
			hash.put("G3_EQUALIZER_4", context.getString(R.string.MM_REG_G3_TX_EQR_4DB));
			hash.put("G3_EQUALIZER_8", context.getString(R.string.MM_REG_G3_TX_EQR_8DB));
			hash.put("G3_EQUALIZER_12", context.getString(R.string.MM_REG_G3_TX_EQR_12DB));
		} else if (key.equals("FAX_RX_MODEM_LEVEL")) {
			hash.put("MODEM_DETECT_LEVEL_33", context.getString(R.string.MM_RX_MODEM_LEVEL_33DBM));
			hash.put("MODEM_DETECT_LEVEL_38", context.getString(R.string.MM_RX_MODEM_LEVEL_38DBM));
			hash.put("MODEM_DETECT_LEVEL_43", context.getString(R.string.MM_RX_MODEM_LEVEL_43DBM));
			hash.put("MODEM_DETECT_LEVEL_48", context.getString(R.string.MM_RX_MODEM_LEVEL_48DBM));
		}

		// Empty when the key matched no branch; a fresh map is built on every call.
		return hash;
	}
}
