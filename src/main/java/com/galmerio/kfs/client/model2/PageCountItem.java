/*
 * Maps each page-count field name, such as "a3Total", to an enum constant and to a paired
 * PageCountItem2 value kept as its id. fromName scans values() in declaration order to turn a name
 * string into its constant, and getPageCountItemId then yields the paired value. Most names are
 * the same strings CounterItem uses, so one name can resolve in both enums. This enum also adds
 * entries CounterItem lacks, such as "largeTotal", "doubleClickTotal" and the scan black-and-white
 * and color counts.
 */
package com.galmerio.kfs.client.model2;

public enum PageCountItem {
    COPIER_TOTAL("copierTotal", PageCountItem2.PAGE_COUNT_ITEM_COPIER_TOTAL),
    COPIER_BW("copierBw", PageCountItem2.PAGE_COUNT_ITEM_COPIER_COPIER_BW),
    COPIER_COLOR_TOTAL("copierColorTotal", PageCountItem2.PAGE_COUNT_ITEM_COPIER_COLOR_TOTAL),
    PRINTER_TOTAL("printerTotal", PageCountItem2.PAGE_COUNT_ITEM_PRINTER_TOTAL),
    PRINTER_BW("printerBw", PageCountItem2.PAGE_COUNT_ITEM_PRINTER_BW),
    PRINTER_COLOR_TOTAL("printerColorTotal", PageCountItem2.PAGE_COUNT_ITEM_PRINTER_COLOR_TOTAL),
    FAX_TOTAL("faxTotal", PageCountItem2.PAGE_COUNT_ITEM_FAX_TOTAL),
    FAX_BW("faxBw", PageCountItem2.PAGE_COUNT_ITEM_FAX_BW),
    FAX_COLOR_TOTAL("faxColorTotal", PageCountItem2.PAGE_COUNT_ITEM_FAX_COLOR_TOTAL),
    OTHER_TOTAL("otherTotal", PageCountItem2.PAGE_COUNT_ITEM_OTHER_TOTAL),
    OTHER_BW("otherBw", PageCountItem2.PAGE_COUNT_ITEM_OTHER_BW),
    OTHER_COLOR_TOTAL("otherColorTotal", PageCountItem2.PAGE_COUNT_ITEM_OTHER_COLOR_TOTAL),
    /**
     * As in CounterItem, the overall function counters use the bare names "total", "blackWhite"
     * and "color".
     */
    FUNCTION_TOTAL("total", PageCountItem2.PAGE_COUNT_ITEM_COMBINED_TOTAL),
    FUNCTION_BW("blackWhite", PageCountItem2.PAGE_COUNT_ITEM_BW_TOTAL),
    FUNCTION_COLOR("color", PageCountItem2.PAGE_COUNT_ITEM_COLOR_TOTAL),
    /**
     * Only totals are kept per paper size. So PageCountItem.fromName("a3Bw") returns null, even
     * though CounterItem.fromName("a3Bw") returns A3_BW.
     */
    A3_TOTAL("a3Total", PageCountItem2.PAGE_COUNT_ITEM_A3_TOTAL),
    B4_TOTAL("b4Total", PageCountItem2.PAGE_COUNT_ITEM_B4_TOTAL),
    A4_TOTAL("a4Total", PageCountItem2.PAGE_COUNT_ITEM_A4_TOTAL),
    B5_TOTAL("b5Total", PageCountItem2.PAGE_COUNT_ITEM_B5_TOTAL),
    A5_TOTAL("a5Total", PageCountItem2.PAGE_COUNT_ITEM_A5_TOTAL),
    FOLIO_TOTAL("folioTotal", PageCountItem2.PAGE_COUNT_ITEM_FOLIO_TOTAL),
    LEDGER_TOTAL("ledgerTotal", PageCountItem2.PAGE_COUNT_ITEM_LEDGER_TOTAL),
    LEGAL_TOTAL("legalTotal", PageCountItem2.PAGE_COUNT_ITEM_LEGAL_TOTAL),
    LETTER_TOTAL("letterTotal", PageCountItem2.PAGE_COUNT_ITEM_LETTER_TOTAL),
    STATEMENT_TOTAL("statementTotal", PageCountItem2.PAGE_COUNT_ITEM_STATEMENT_TOTAL),
    BANNER1_TOTAL("banner1Total", PageCountItem2.PAGE_COUNT_ITEM_BANNER1_TOTAL),
    BANNER2_TOTAL("banner2Total", PageCountItem2.PAGE_COUNT_ITEM_BANNER2_TOTAL),
    OTHER1_TOTAL("other1Total", PageCountItem2.PAGE_COUNT_ITEM_OTHER1_TOAL),
    OTHER2_TOTAL("other2Total", PageCountItem2.PAGE_COUNT_ITEM_OTHER2_TOTAL),
    LARGE_TOTAL("largeTotal", PageCountItem2.PAGE_COUNT_ITEM_LARGE_TOTAL),
    /**
     * The constant name differs from its string: DUPLEX_SINGLE_SIDED_TOTAL is found by
     * "simplexTotal", the same string that gives CounterItem.SIMPLEX_TOTAL.
     */
    DUPLEX_SINGLE_SIDED_TOTAL("simplexTotal", PageCountItem2.PAGE_COUNT_ITEM_SINGLE_SIDED_TOTAL),
    DUPLEX_TOTAL("duplexTotal", PageCountItem2.PAGE_COUNT_ITEM_DUPLEX_TOTAL),
    LARGE_DUPLEX_TOTAL("largeDuplexTotal", PageCountItem2.PAGE_COUNT_ITEM_LARGE_DUPLEX_TOTAL),
    DUPLEX_DOUBLE_CLICK_TOTAL("doubleClickTotal", PageCountItem2.PAGE_COUNT_ITEM_DOUBLE_CLICK_TOTAL),
    ONE_IN_ONE_TOTAL("1in1Total", PageCountItem2.PAGE_COUNT_ITEM_1_IN_1_TOTAL),
    TWO_IN_ONE_TOTAL("2in1Total", PageCountItem2.PAGE_COUNT_ITEM_2_IN_1_TOTAL),
    FOUR_IN_ONE_TOTAL("4in1Total", PageCountItem2.PAGE_COUNT_ITEM_4_IN_1_TOTAL),
    COPIER_SCAN_TOTAL("copierScanTotal", PageCountItem2.PAGE_COUNT_ITEM_COPIER_SCAN_TOTAL),
    COPIER_SCAN_BW("copierScanBw", PageCountItem2.PAGE_COUNT_ITEM_COPIER_SCAN_BW),
    COPIER_SCAN_COLOR_TOTAL("copierScanColorTotal", PageCountItem2.PAGE_COUNT_ITEM_COPIER_SCAN_COLOR_TOTAL),
    FAX_SCAN_TOTAL("faxScanTotal", PageCountItem2.PAGE_COUNT_ITEM_FAX_SCAN_TOTAL),
    FAX_SCAN_BW("faxScanBw", PageCountItem2.PAGE_COUNT_ITEM_FAX_SCAN_BW),
    FAX_SCAN_COLOR_TOTAL("faxScanColorTotal", PageCountItem2.PAGE_COUNT_ITEM_FAX_SCAN_COLOR_TOTAL),
    OTHER_SCAN_TOTAL("otherScanTotal", PageCountItem2.PAGE_COUNT_ITEM_OTHER_SCAN_TOTAL),
    OTHER_SCAN_BW("otherScanBw", PageCountItem2.PAGE_COUNT_ITEM_OTHER_SCAN_BW),
    OTHER_SCAN_COLOR_TOTAL("otherScanColorTotal", PageCountItem2.PAGE_COUNT_ITEM_OTHER_SCAN_COLOR_TOTAL),
    SCAN_TOTAL("scanTotal", PageCountItem2.PAGE_COUNT_ITEM_SCAN_TOTAL),
    SCAN_BW("scanBw", PageCountItem2.PAGE_COUNT_ITEM_SCAN_BW),
    SCAN_COLOR_TOTAL("scanColorTotal", PageCountItem2.PAGE_COUNT_ITEM_SCAN_COLOR_TOTAL),
    LIFE_COUNT_TOTAL("lifecountTotal", PageCountItem2.PAGE_COUNT_ITEM_LIFE_COUNT_TOTAL),
    COLOR_LIFE_COUNTER("colorLifeCounter", PageCountItem2.PAGE_COUNT_ITEM_COLOR_LIFE_COUNT_TOTAL);

    /**
     * Holds the field name string, not the constant's own name: LARGE_TOTAL.getName() is
     * "largeTotal", while name() is "LARGE_TOTAL".
     */
    private String name;
    /**
     * Each constant names a different PageCountItem2 value, so the pairing is one to one within
     * this enum.
     */
    private PageCountItem2 pageCountItemId;

    private PageCountItem(String name, PageCountItem2 pageCountItemId) {
        this.name = name;
        this.pageCountItemId = pageCountItemId;
    }

    public String getName() {
        return name;
    }

    public PageCountItem2 getPageCountItemId() {
        return pageCountItemId;
    }

    public static PageCountItem fromName(String name) {
        // values() returns a fresh array on each call. A lookup scans up to all 51 constants, as
        // for "colorLifeCounter", the last one.
        PageCountItem[] items = PageCountItem.values();
        for (PageCountItem item : items) {
            // A null argument matches nothing, so the method returns null rather than throwing.
            // Matching is case-sensitive, so "ScanTotal" returns null.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

}
