/*
 * Maps each device counter field name, such as "a3Bw", to an enum constant and to the
 * CounterCategory that supplies its display label. fromName turns a name string into its constant
 * by scanning values() in declaration order, and getCategory then leads to the label resource id.
 * Function and paper-size counters come in total, black-and-white and color triples. Duplex,
 * multi-page, scan and life counters are single totals.
 */
package com.galmerio.kfs.client.model2;

public enum CounterItem {
    COPIER_TOTAL("copierTotal", CounterCategory.FUNCTION_COPIER),
    COPIER_BW("copierBw", CounterCategory.FUNCTION_COPIER),
    COPIER_COLOR_TOTAL("copierColorTotal", CounterCategory.FUNCTION_COPIER),
    PRINTER_TOTAL("printerTotal", CounterCategory.FUNCTION_PRINTER),
    PRINTER_BW("printerBw", CounterCategory.FUNCTION_PRINTER),
    PRINTER_COLOR_TOTAL("printerColorTotal", CounterCategory.FUNCTION_PRINTER),
    FAX_TOTAL("faxTotal", CounterCategory.FUNCTION_FAX),
    FAX_BW("faxBw", CounterCategory.FUNCTION_FAX),
    FAX_COLOR_TOTAL("faxColorTotal", CounterCategory.FUNCTION_FAX),
    OTHER_TOTAL("otherTotal", CounterCategory.FUNCTION_OTHER),
    OTHER_BW("otherBw", CounterCategory.FUNCTION_OTHER),
    OTHER_COLOR_TOTAL("otherColorTotal", CounterCategory.FUNCTION_OTHER),
    /**
     * These three use the bare names "total", "blackWhite" and "color" rather than a prefixed
     * form, and all three share the FUNCTION_ALL_TOTAL category.
     */
    FUNCTION_TOTAL("total", CounterCategory.FUNCTION_ALL_TOTAL),
    FUNCTION_BW("blackWhite", CounterCategory.FUNCTION_ALL_TOTAL),
    FUNCTION_COLOR("color", CounterCategory.FUNCTION_ALL_TOTAL),
    A3_TOTAL("a3Total", CounterCategory.PAPER_SIZE_A3),
    A3_BW("a3Bw", CounterCategory.PAPER_SIZE_A3),
    A3_COLOR_TOTAL("a3ColorTotal", CounterCategory.PAPER_SIZE_A3),
    B4_TOTAL("b4Total", CounterCategory.PAPER_SIZE_B4),
    B4_BW("b4Bw", CounterCategory.PAPER_SIZE_B4),
    B4_COLOR_TOTAL("b4ColorTotal", CounterCategory.PAPER_SIZE_B4),
    /**
     * Within some paper sizes the Bw constant comes before Total. This order affects only values()
     * iteration and ordinal(), not lookup, because every name string here is distinct.
     */
    A4_BW("a4Bw", CounterCategory.PAPER_SIZE_A4),
    A4_TOTAL("a4Total", CounterCategory.PAPER_SIZE_A4),
    A4_COLOR_TOTAL("a4ColorTotal", CounterCategory.PAPER_SIZE_A4),
    B5_BW("b5Bw", CounterCategory.PAPER_SIZE_B5),
    B5_COLOR_TOTAL("b5ColorTotal", CounterCategory.PAPER_SIZE_B5),
    B5_TOTAL("b5Total", CounterCategory.PAPER_SIZE_B5),
    A5_BW("a5Bw", CounterCategory.PAPER_SIZE_A5),
    A5_TOTAL("a5Total", CounterCategory.PAPER_SIZE_A5),
    A5_COLOR_TOTAL("a5ColorTotal", CounterCategory.PAPER_SIZE_A5),
    FOLIO_BW("folioBw", CounterCategory.PAPER_SIZE_FOLIO),
    FOLIO_TOTAL("folioTotal", CounterCategory.PAPER_SIZE_FOLIO),
    FOLIO_COLOR_TOTAL("folioColorTotal", CounterCategory.PAPER_SIZE_FOLIO),
    LEDGER_BW("ledgerBw", CounterCategory.PAPER_SIZE_LEDGER),
    LEDGER_TOTAL("ledgerTotal", CounterCategory.PAPER_SIZE_LEDGER),
    LEDGER_COLOR_TOTAL("ledgerColorTotal", CounterCategory.PAPER_SIZE_LEDGER),
    LEGAL_BW("legalBw", CounterCategory.PAPER_SIZE_LEGAL),
    LEGAL_TOTAL("legalTotal", CounterCategory.PAPER_SIZE_LEGAL),
    LEGAL_COLOR_TOTAL("legalColorTotal", CounterCategory.PAPER_SIZE_LEGAL),
    LETTER_BW("letterBw", CounterCategory.PAPER_SIZE_LETTER),
    LETTER_TOTAL("letterTotal", CounterCategory.PAPER_SIZE_LETTER),
    LETTER_COLOR_TOTAL("letterColorTotal", CounterCategory.PAPER_SIZE_LETTER),
    STATEMENT_BW("statementBw", CounterCategory.PAPER_SIZE_STATEMENT),
    STATEMENT_TOTAL("statementTotal", CounterCategory.PAPER_SIZE_STATEMENT),
    STATEMENT_COLOR_TOTAL("statementColorTotal", CounterCategory.PAPER_SIZE_STATEMENT),
    BANNER1_BW("banner1Bw", CounterCategory.PAPER_SIZE_BANNER1),
    BANNER1_TOTAL("banner1Total", CounterCategory.PAPER_SIZE_BANNER1),
    BANNER1_COLOR_TOTAL("banner1ColorTotal", CounterCategory.PAPER_SIZE_BANNER1),
    BANNER2_BW("banner2Bw", CounterCategory.PAPER_SIZE_BANNER2),
    BANNER2_TOTAL("banner2Total", CounterCategory.PAPER_SIZE_BANNER2),
    BANNER2_COLOR_TOTAL("banner2ColorTotal", CounterCategory.PAPER_SIZE_BANNER2),
    OTHER1_BW("other1Bw", CounterCategory.PAPER_SIZE_OTHER1),
    OTHER1_TOTAL("other1Total", CounterCategory.PAPER_SIZE_OTHER1),
    OTHER1_COLOR_TOTAL("other1ColorTotal", CounterCategory.PAPER_SIZE_OTHER1),
    OTHER2_BW("other2Bw", CounterCategory.PAPER_SIZE_OTHER2),
    OTHER2_TOTAL("other2Total", CounterCategory.PAPER_SIZE_OTHER2),
    OTHER2_COLOR_TOTAL("other2ColorTotal", CounterCategory.PAPER_SIZE_OTHER2),
    SIMPLEX_TOTAL("simplexTotal", CounterCategory.DUPLEX_SIMPLEX_TOTAL),
    DUPLEX_TOTAL("duplexTotal", CounterCategory.DUPLEX_TOTAL),
    /**
     * The multi-page names begin with a digit, as in "2in1Total". They are plain strings, so
     * fromName matches them like any other name.
     */
    ONE_IN_ONE_TOTAL("1in1Total", CounterCategory.MULTIPLE_PAGE_ONE),
    TWO_IN_ONE_TOTAL("2in1Total", CounterCategory.MULTIPLE_PAGE_TWO),
    FOUR_IN_ONE_TOTAL("4in1Total", CounterCategory.MULTIPLE_PAGE_FOUR),
    COPIER_SCAN_TOTAL("copierScanTotal", CounterCategory.SCANNED_COPIER),
    FAX_SCAN_TOTAL("faxScanTotal", CounterCategory.SCANNED_FAX),
    OTHER_SCAN_TOTAL("otherScanTotal", CounterCategory.SCANNED_OTHER),
    SCAN_TOTAL("scanTotal", CounterCategory.SCANNED_TOTAL),
    /**
     * The name is "lifecountTotal" with a lowercase c. Because fromName matches case-sensitively,
     * "lifeCountTotal" returns null.
     */
    LIFE_COUNT_TOTAL("lifecountTotal", CounterCategory.LIFE_COUNT_ITEM),
    COLOR_LIFE_COUNTER("colorLifeCounter", CounterCategory.COLOR_LIFE_COUNT);

    /**
     * Holds the field name string, not the constant's own name: FUNCTION_TOTAL.getName() returns
     * "total", while the inherited name() returns "FUNCTION_TOTAL".
     */
    private String name;
    private CounterCategory category;

    private CounterItem(String name, CounterCategory category) {
        this.name = name;
        this.category = category;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the category
     */
    public CounterCategory getCategory() {
        // Every constant passes a non-null category, so this never returns null. For example,
        // A3_BW gives PAPER_SIZE_A3, whose getResourceId is R.string.COUNTER_A3.
        return category;
    }

    /**
     * @return the item with the given name, or null if none matches
     */
    public static CounterItem fromName(String name) {
        // values() returns a fresh array on each call, so each lookup allocates a copy. A name
        // such as "colorLifeCounter", the last constant, scans all 68 entries.
        CounterItem[] items = CounterItem.values();
        for (CounterItem item : items) {
            // equals is called on the stored name with the argument, so a null argument matches
            // nothing and the method returns null instead of throwing. Matching is exact: "a3Bw"
            // returns A3_BW, but "a3bw" returns null.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

}
