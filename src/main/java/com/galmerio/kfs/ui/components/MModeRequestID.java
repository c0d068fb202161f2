/*
 * Holds maintenance-mode request IDs as public string constants and answers whether a given ID is
 * one of them. When the class is initialized, the static fields are read back by reflection into
 * SUPPORTED_MMODES_LIST. Declaring a new constant here is therefore enough for isSupported() to
 * accept its value. The lookup compares the string values, not the field names, and the U-number
 * prefixes and group comments play no part in it. Callers need no setup, because the list is built
 * once during class initialization, before any call to isSupported() can run.
 */
package com.galmerio.kfs.ui.components;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * No constructor is declared, so the implicit public no-argument one exists.
 * collectModeRequestIds() creates an instance only to call getClass() on it, which yields this
 * class.
 */
public class MModeRequestID {

    /**
     * Mode IDs that are processed as setting items.
     * A mode ID not listed here is reported as not supported by isSupported().
     */

	// U021
	public static final String U021_INITIALIZE_MEMORY                       = "INITIALIZE_MEMORY";
	
	// U034
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_1         = "SETTING_LSU_OUT_LEFT_CASSETTE_1";
	/**
	 * A group's field names carry the U-number prefix of the comment above them, but the string
	 * values drop it. For example, U034_SETTING_LSU_OUT_LEFT_CASSETTE_2 holds
	 * "SETTING_LSU_OUT_LEFT_CASSETTE_2", and that value is what isSupported() must be given.
	 */
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_2         = "SETTING_LSU_OUT_LEFT_CASSETTE_2";
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_3         = "SETTING_LSU_OUT_LEFT_CASSETTE_3";
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_4         = "SETTING_LSU_OUT_LEFT_CASSETTE_4";
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_5         = "SETTING_LSU_OUT_LEFT_CASSETTE_5";
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_6         = "SETTING_LSU_OUT_LEFT_CASSETTE_6";
	public static final String U034_SETTING_LSU_OUT_LEFT_CASSETTE_7         = "SETTING_LSU_OUT_LEFT_CASSETTE_7";
	public static final String U034_SETTING_LSU_OUT_LEFT_MPT                = "SETTING_LSU_OUT_LEFT_MPT";
	public static final String U034_SETTING_LSU_OUT_LEFT_DUPLEX             = "SETTING_LSU_OUT_LEFT_DUPLEX";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_1  = "SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_1";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_2  = "SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_2";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_3  = "SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_3";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_4  = "SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_4";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_MPT         = "SETTING_LSU_OUT_LEFT_OFFSET_MPT";
	public static final String U034_SETTING_LSU_OUT_LEFT_OFFSET_DUPLEX      = "SETTING_LSU_OUT_LEFT_OFFSET_DUPLEX";
	
	/**
	 * Matching is by exact, case-sensitive String.equals. A request such as
	 * "setting_lsu_out_top_cassette_l", which differs only in letter case, is reported as not
	 * supported.
	 */
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_L          = "SETTING_LSU_OUT_TOP_CASSETTE_L";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_S          = "SETTING_LSU_OUT_TOP_CASSETTE_S";
	public static final String U034_SETTING_LSU_OUT_TOP_MPT_L               = "SETTING_LSU_OUT_TOP_MPT_L";
	public static final String U034_SETTING_LSU_OUT_TOP_MPT_S               = "SETTING_LSU_OUT_TOP_MPT_S";
	public static final String U034_SETTING_LSU_OUT_TOP_DUPLEX_L            = "SETTING_LSU_OUT_TOP_DUPLEX_L";
	public static final String U034_SETTING_LSU_OUT_TOP_DUPLEX_S            = "SETTING_LSU_OUT_TOP_DUPLEX_S";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_HALF_L     = "SETTING_LSU_OUT_TOP_CASSETTE_HALF_L";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_HALF_S     = "SETTING_LSU_OUT_TOP_CASSETTE_HALF_S";
	public static final String U034_SETTING_LSU_OUT_TOP_DUPLEX_HALF_L       = "SETTING_LSU_OUT_TOP_DUPLEX_HALF_L";
	public static final String U034_SETTING_LSU_OUT_TOP_DUPLEX_HALF_S       = "SETTING_LSU_OUT_TOP_DUPLEX_HALF_S";
	public static final String U034_SETTING_LSU_OUT_TOP_MPT_HALF_L          = "SETTING_LSU_OUT_TOP_MPT_HALF_L";
	public static final String U034_SETTING_LSU_OUT_TOP_MPT_HALF_S          = "SETTING_LSU_OUT_TOP_MPT_HALF_S";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_1          = "SETTING_LSU_OUT_TOP_CASSETTE_1";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_2          = "SETTING_LSU_OUT_TOP_CASSETTE_2";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_3          = "SETTING_LSU_OUT_TOP_CASSETTE_3";
	public static final String U034_SETTING_LSU_OUT_TOP_CASSETTE_4          = "SETTING_LSU_OUT_TOP_CASSETTE_4";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_CASSETTE_L       = "SETTING_LSU_OUT_TOP_BW_CASSETTE_L";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_CASSETTE_S       = "SETTING_LSU_OUT_TOP_BW_CASSETTE_S";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_MPT_L            = "SETTING_LSU_OUT_TOP_BW_MPT_L";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_MPT_S            = "SETTING_LSU_OUT_TOP_BW_MPT_S";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_DUPLEX_L         = "SETTING_LSU_OUT_TOP_BW_DUPLEX_L";
	public static final String U034_SETTING_LSU_OUT_TOP_BW_DUPLEX_S         = "SETTING_LSU_OUT_TOP_BW_DUPLEX_S";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_CASSETTE_S      = "SETTING_LSU_OUT_TOP_3_4_CASSETTE_S";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_CASSETTE_L      = "SETTING_LSU_OUT_TOP_3_4_CASSETTE_L";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_MPT_S           = "SETTING_LSU_OUT_TOP_3_4_MPT_S";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_MPT_L           = "SETTING_LSU_OUT_TOP_3_4_MPT_L";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_DUPLEX_S        = "SETTING_LSU_OUT_TOP_3_4_DUPLEX_S";
	public static final String U034_SETTING_LSU_OUT_TOP_3_4_DUPLEX_L        = "SETTING_LSU_OUT_TOP_3_4_DUPLEX_L";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_CASSETTE     = "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_MPT          = "SETTING_LSU_OUT_TOP_OFFSET_MPT";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_DUPLEX       = "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_HALF  = "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_HALF";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_HALF    = "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_HALF";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_MPT_HALF       = "SETTING_LSU_OUT_TOP_OFFSET_MPT_HALF";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_1_4   = "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_1_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_1_4     = "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_1_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_MPT_1_4        = "SETTING_LSU_OUT_TOP_OFFSET_MPT_1_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_3_4   = "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_3_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_3_4     = "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_3_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_MPT_3_4        = "SETTING_LSU_OUT_TOP_OFFSET_MPT_3_4";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_PF             = "SETTING_LSU_OUT_TOP_OFFSET_PF";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_PF_HALF        = "SETTING_LSU_OUT_TOP_OFFSET_PF_HALF";
	public static final String U034_SETTING_LSU_OUT_TOP_OFFSET_PF_3_4         = "SETTING_LSU_OUT_TOP_OFFSET_PF_3_4";
	
	/**
	 * Each of these, like every mode ID in the class, is a compile-time constant (a static final
	 * String with a literal initializer). Such fields hold their values before any static
	 * initializer runs, so the reflective scan never reads them as null.
	 */
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT               = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_TOP                = "SETTING_SOFTWARE_DRAWING_OFFSET_TOP";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE1     = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE1";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE2     = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE2";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE3     = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE3";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE4     = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE4";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE5     = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE5";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_MPT           = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_MPT";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_DUPLEX        = "SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_DUPLEX";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_TOP_CASSETTE       = "SETTING_SOFTWARE_DRAWING_OFFSET_TOP_CASSETTE";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_TOP_MPT            = "SETTING_SOFTWARE_DRAWING_OFFSET_TOP_MPT";
	public static final String U034_SETTING_SOFTWARE_DRAWING_OFFSET_TOP_DUPLEX         = "SETTING_SOFTWARE_DRAWING_OFFSET_TOP_DUPLEX";
		
	// U136
	public static final String U136_SETTING_TONER_NEAR_END_CMY                = "SETTING_TONER_NEAR_END_CMY";
	/**
	 * Adding a constant to a group needs no separate registration. The scan reads every field of
	 * the class, whatever its position relative to these group comments, and adds it as long as it
	 * can be read and is non-null at scan time.
	 */
	public static final String U136_SETTING_TONER_NEAR_END_CMY_TYPE_ONOFF     = "SETTING_TONER_NEAR_END_CMY_TYPE_ONOFF";
	public static final String U136_SETTING_TONER_NEAR_END_K                  = "SETTING_TONER_NEAR_END_K";
	public static final String U136_SETTING_TONER_NEAR_END_K_TYPE_ONOFF       = "SETTING_TONER_NEAR_END_K_TYPE_ONOFF";
	
	// U163
	public static final String U163_ADJUSTMENT_RESET_FUSER_ERROR  = "ADJUSTMENT_RESET_FUSER_ERROR";
	
	// U208
	public static final String U208_SETTING_DECK_PAPER_SIZE       = "SETTING_DECK_PAPER_SIZE";
	/**
	 * Here the name and value differ by more than the prefix, because the value repeats SETTING,
	 * as in "SETTING_PAPER_SIZE_SETTING_CASSETTE3". An ID built by stripping U208_ from the field
	 * name gives "SETTING_PAPER_SIZE_CASSETTE3", and isSupported() rejects it.
	 */
	public static final String U208_SETTING_PAPER_SIZE_CASSETTE3  = "SETTING_PAPER_SIZE_SETTING_CASSETTE3";
	public static final String U208_SETTING_PAPER_SIZE_CASSETTE4  = "SETTING_PAPER_SIZE_SETTING_CASSETTE4";
	public static final String U208_SETTING_PAPER_SIZE_CASSETTE5  = "SETTING_PAPER_SIZE_SETTING_CASSETTE5";
	public static final String U208_SETTING_PAPER_SIZE_CASSETTE6  = "SETTING_PAPER_SIZE_SETTING_CASSETTE6";
	public static final String U208_SETTING_PAPER_SIZE_CASSETTE7  = "SETTING_PAPER_SIZE_SETTING_CASSETTE7";
	
	// U211
	public static final String U211_SETTING_ENHANCE_CONNECT_INNER_JOBSEPARATOR  = "SETTING_ENHANCE_CONNECT_INNER_JOBSEPARATOR";
	
	// U221
	public static final String U221_SETTING_USB_HOST_LOCK  = "SETTING_USB_HOST_LOCK";
	
	//U234
	public static final String U234_SETTING_PANCH_DESTINATION  = "SETTING_PANCH_DESTINATION";
	
	//U237
	public static final String U237_SETTING_FINISHER_PAPER_STACK_LIMIT_MAIN_TRAY   = "SETTING_FINISHER_PAPER_STACK_LIMIT_MAIN_TRAY";
	public static final String U237_SETTING_FINISHER_PAPER_STACK_LIMIT_MIDDLE_TRAY = "SETTING_FINISHER_PAPER_STACK_LIMIT_MIDDLE_TRAY";
	
	
	// U250
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_HT        = "SETTING_MAINTENANCE_COUNT_PRESET_HT"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_D         = "SETTING_MAINTENANCE_COUNT_PRESET_D"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_C         = "SETTING_MAINTENANCE_COUNT_PRESET_C"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_B         = "SETTING_MAINTENANCE_COUNT_PRESET_B"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_A         = "SETTING_MAINTENANCE_COUNT_PRESET_A"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE1 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE1"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE2 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE2";
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE3 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE3"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE4 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE4"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE5 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE5"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE6 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE6"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE7 = "SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE7"; 
	public static final String U250_SETTING_MAINTENANCE_COUNT_PRESET_E         = "SETTING_MAINTENANCE_COUNT_PRESET_E"; 

	//U251
	public static final String U251_COUNTER_MAINTENANCE_COUNT_HT        = "COUNTER_MAINTENANCE_COUNT_HT"; 
	/**
	 * These values start with COUNTER_ rather than SETTING_. The scan does not filter by prefix,
	 * so they count as supported exactly like the setting IDs.
	 */
	public static final String U251_COUNTER_MAINTENANCE_COUNT_D         = "COUNTER_MAINTENANCE_COUNT_D"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_C         = "COUNTER_MAINTENANCE_COUNT_C"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_B         = "COUNTER_MAINTENANCE_COUNT_B"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_A         = "COUNTER_MAINTENANCE_COUNT_A"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE1 = "COUNTER_MAINTENANCE_COUNT_CASSETTE1"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE2 = "COUNTER_MAINTENANCE_COUNT_CASSETTE2";
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE3 = "COUNTER_MAINTENANCE_COUNT_CASSETTE3"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE4 = "COUNTER_MAINTENANCE_COUNT_CASSETTE4"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE5 = "COUNTER_MAINTENANCE_COUNT_CASSETTE5"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE6 = "COUNTER_MAINTENANCE_COUNT_CASSETTE6"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_CASSETTE7 = "COUNTER_MAINTENANCE_COUNT_CASSETTE7"; 
	public static final String U251_COUNTER_MAINTENANCE_COUNT_E         = "COUNTER_MAINTENANCE_COUNT_E"; 
	
	// U253
	public static final String U253_SETTING_COUNT_THRESHOLD_FULL_COLOR  = "SETTING_COUNT_THRESHOLD_FULL_COLOR";
	public static final String U253_SETTING_COUNT_THRESHOLD_MONO_COLOR  = "SETTING_COUNT_THRESHOLD_MONO_COLOR";
	public static final String U253_SETTING_COUNT_THRESHOLD_MONOCHROME  = "SETTING_COUNT_THRESHOLD_MONOCHROME";
	
	//U260
	public static final String U260_SETTING_COUNT_TIMING  = "SETTING_COUNT_TIMING";
	
	//U332
	public static final String U332_SETTING_SIZE_CALCULATION_RATE         = "SETTING_SIZE_CALCULATION_RATE";
	public static final String U332_SETTING_DISPLAY_COVERAGE_COUNT_MODE   = "SETTING_DISPLAY_COVERAGE_COUNT_MODE";
	public static final String U332_SETTING_COLOR_COVERAGE_LV_LOW         = "SETTING_COLOR_COVERAGE_LV_LOW";
	public static final String U332_SETTING_COLOR_COVERAGE_LV_MIDDLE      = "SETTING_COLOR_COVERAGE_LV_MIDDLE";

	// U485
	public static final String U485_SETTING_CONFIDENTIAL_MODE_LEVEL     = "SETTING_CONFIDENTIAL_MODE_LEVEL";
	public static final String U485_SETTING_COLOR_TABLE_COPY_DEFAULT    = "SETTING_COLOR_TABLE_COPY_DEFAULT";
	public static final String U485_SETTING_COLOR_TABLE_COPY_CUSTOM     = "SETTING_COLOR_TABLE_COPY_CUSTOM";
	public static final String U485_SETTING_COLOR_TABLE_LIST_COPY       = "SETTING_COLOR_TABLE_LIST_COPY";
	public static final String U485_SETTING_COLOR_TABLE_PRINTER_CUSTOM  = "SETTING_COLOR_TABLE_PRINTER_CUSTOM";
	public static final String U485_SETTING_COLOR_TABLE_PRINTER_DEFAULT = "SETTING_COLOR_TABLE_PRINTER_DEFAULT";
	public static final String U485_SETTING_COLOR_TABLE_LIST_PRINTER    = "SETTING_COLOR_TABLE_LIST_PRINTER";
	public static final String U485_SETTING_PDF_ROTATION                = "SETTING_PDF_ROTATION";

	// U604
	public static final String U604_FAX_RINGS_F_T_SET = "FAX_RINGS_F_T_SET";
	
	// U605
	public static final String U605_FAX_CLEAR_COM_REC = "FAX_CLEAR_COM_REC";
		
	// U610
	public static final String U610_FAX_CUT_LINE_AUTO_SET = "FAX_CUT_LINE_AUTO_SET";
	/**
	 * Two constants with the same value would both be added to the list. contains() would still
	 * answer true for that value, so a duplicate changes nothing about the result.
	 */
	public static final String U610_FAX_CUT_LINE_100_SET = "FAX_CUT_LINE_100_SET";
	public static final String U610_FAX_CUT_LINE_A4_SET = "FAX_CUT_LINE_A4_SET";
	
	// U611
	public static final String U611_FAX_ADJ_LINES_SET = "FAX_ADJ_LINES_SET";
	public static final String U611_FAX_ADJ_LINES_A4_SET = "FAX_ADJ_LINES_A4_SET";
	public static final String U611_FAX_ADJ_LINES_TL_SET = "FAX_ADJ_LINES_TL_SET";
	
	// U615
	public static final String U615_FAX_RX_WIDTH_FOR_11 = "FAX_RX_WIDTH_FOR_11";
	
	// U620
	public static final String U620_FAX_REMOTE_MODE = "FAX_REMOTE_MODE";
	
	// U625
	public static final String U625_FAX_TIMES_SET = "FAX_TIMES_SET";
	public static final String U625_FAX_INTERVAL_SET = "FAX_INTERVAL_SET";
	
	// U634
	public static final String U634_FAX_TCF_CHECK = "FAX_TCF_CHECK";
	
	// U640
	public static final String U640_FAX_TIME_ONE = "FAX_TIME_ONE";
	public static final String U640_FAX_TIME_CONT = "FAX_TIME_CONT";
	
	// U641
	public static final String U641_FAX_T0_TIME_OUT = "FAX_T0_TIME_OUT";
	/**
	 * A static field of any other type declared in this class would also be scanned, and its
	 * toString() text would be added to the supported list. Only mode ID strings should therefore
	 * be declared as static fields here.
	 */
	public static final String U641_FAX_T1_TIME_OUT = "FAX_T1_TIME_OUT";
	public static final String U641_FAX_T2_TIME_OUT = "FAX_T2_TIME_OUT";
	public static final String U641_FAX_TA_TIME_OUT = "FAX_TA_TIME_OUT";
	public static final String U641_FAX_TB1_TIME_OUT = "FAX_TB1_TIME_OUT";
	public static final String U641_FAX_TB2_TIME_OUT = "FAX_TB2_TIME_OUT";
	public static final String U641_FAX_TC_TIME_OUT = "FAX_TC_TIME_OUT";
	public static final String U641_FAX_TD_TIME_OUT = "FAX_TD_TIME_OUT";
	
	// U650
	public static final String U650_FAX_RX_MODEM_LEVEL = "FAX_RX_MODEM_LEVEL";
	public static final String U650_FAX_REG_G3_RX_EQR = "FAX_REG_G3_RX_EQR";
	public static final String U650_FAX_REG_G3_TX_EQR = "FAX_REG_G3_TX_EQR";
	
	// U651
	public static final String U651_FAX_TX_MODEM_LEVEL = "FAX_TX_MODEM_LEVEL";
	/**
	 * A non-static field added to this class would make the scan's Field.get call throw
	 * IllegalArgumentException. That field would be skipped with a printed stack trace and would
	 * never be supported.
	 */
	public static final String U651_FAX_DTMF_LEVEL_DIFF = "FAX_DTMF_LEVEL_DIFF";
	public static final String U651_FAX_DTMF_LEVEL_CENT = "FAX_DTMF_LEVEL_CENT";
	
    /**
     * Static initializers run in textual order. Any static field declared below this line without
     * a compile-time constant initializer would still be null when the scan runs and would be left
     * out.
     */
    public static final ArrayList<String> SUPPORTED_MMODES_LIST = collectModeRequestIds();

    // Collects the values of all declared fields; this list itself is still null here and is skipped.
    private static ArrayList<String> collectModeRequestIds() {
        // If every field read failed, the result would be an empty list, and isSupported() would
        // then return false for every input.
        ArrayList<String> modeRequestIdList =  new ArrayList<String>();

        // getDeclaredFields returns only this class's own fields, in no guaranteed order, so the
        // order of the resulting list carries no meaning. Nothing here depends on that order,
        // because the list is only searched with contains().
        Field[] fields = new MModeRequestID().getClass().getDeclaredFields();
        // Methods such as this one and isSupported() are not fields, so only the constants and the
        // list field itself are visited.
        for (Field field : fields) {
            try {
                // For a static field, Field.get ignores its argument, so passing the Field object
                // itself works. Field.get boxes primitive values, and that is why a static
                // non-String field would end up in the list as text.
                Object value = field.get(field);
                // In the current class, only the list field fails this check. Because of this
                // check, the list never holds a null entry.
                if (value != null) {
                    // toString() on a String returns the same string, so each constant is stored
                    // exactly as declared.
                    modeRequestIdList.add(value.toString());
                }
            } catch (IllegalArgumentException e) {
                // A failed read only prints the stack trace and moves on to the next field. The
                // affected ID is then silently missing from the supported set, and class
                // initialization is not stopped.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Reflection called from inside the declaring class passes the access check for
                // any of its fields. The catch is needed only because Field.get declares this
                // checked exception.
                e.printStackTrace();
            }
        }
        // The returned list becomes the value of SUPPORTED_MMODES_LIST, and no other reference to
        // it is kept here.
        return modeRequestIdList;
    }

    /**
     * Returns true only for the exact string value of a scanned field. For example,
     * "FAX_TCF_CHECK" gives true, while the field name "U634_FAX_TCF_CHECK" gives false. The first
     * use of the class triggers the reflective scan, and after that each call is one pass over the
     * list.
     */
    public static boolean isSupported(String modeRequestId) {
        // ArrayList.contains compares using equals, and a null argument matches only a null
        // element. Since the list never holds null, isSupported(null) returns false instead of
        // throwing.
        return SUPPORTED_MMODES_LIST.contains(modeRequestId);
    }
}
