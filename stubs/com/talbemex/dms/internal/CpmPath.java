/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.internal;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of the stand-in's payload strings ("CPM paths"). The grammar is the stand-in's own:
 * <pre>
 * watermark := "TBX:v" VER "." SUB ":" FIELDS        (symbology Image_Talbemex)
 *    v5.SUB:&lt;HEX&gt;                   print; base value HEX; no GTIN
 *    v7.0:&lt;GTIN&gt;, v8.0:&lt;GTIN&gt;        packaging
 *    v8.1:&lt;COMPANYPREFIX&gt;:&lt;ASSETREF&gt;  GIAI
 *    v9.0:&lt;GTIN&gt;:&lt;SERIAL&gt;           serialised GTIN
 *    v9.1:&lt;GTIN&gt;:&lt;EXTRA&gt;            GTIN with extra data
 *    v9.2:&lt;GS1 bracketed string&gt;    e.g. (01)00012345678905(3103)000500(16)250131(30)12
 * barcode := SYM ":" DATA  with SYM one of UPCA, UPCE, EAN13, EAN8, ITF14, DATABAR, DATABAREXP,
 *            CODE39, CODE128, QR (any case)
 * </pre>
 * The last field of a form takes the rest of the string. Any other text is an unknown payload
 * with no representations. GTINs are normalised to 14 digits (GS1 rules), so a barcode and a
 * watermark of the same product give the same GTIN-14. Check digits are not enforced. Parsing
 * never throws.
 */
public final class CpmPath {

    private static final Pattern WATERMARK =
            Pattern.compile("^TBX:(v\\d{1,3})\\.(\\d{1,3}):(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BARCODE = Pattern.compile("^([A-Za-z0-9]+):(.*)$", Pattern.DOTALL);
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern GS1_ELEMENT = Pattern.compile("\\((\\d{2,4})\\)([^()]+)");

    /** Payload string prefixes of the barcode symbologies. */
    private static final Map<String, ImageSymbology> BARCODE_SYMBOLS = new LinkedHashMap<String, ImageSymbology>();
    static {
        BARCODE_SYMBOLS.put("UPCA", ImageSymbology.Image_1D_UPCA);
        BARCODE_SYMBOLS.put("UPCE", ImageSymbology.Image_1D_UPCE);
        BARCODE_SYMBOLS.put("EAN13", ImageSymbology.Image_1D_EAN13);
        BARCODE_SYMBOLS.put("EAN8", ImageSymbology.Image_1D_EAN8);
        BARCODE_SYMBOLS.put("ITF14", ImageSymbology.Image_1D_ITF_GTIN_14);
        BARCODE_SYMBOLS.put("DATABAR", ImageSymbology.Image_1D_DataBar);
        BARCODE_SYMBOLS.put("DATABAREXP", ImageSymbology.Image_1D_DataBar_Expanded);
        BARCODE_SYMBOLS.put("CODE39", ImageSymbology.Image_1D_Code39);
        BARCODE_SYMBOLS.put("CODE128", ImageSymbology.Image_1D_Code128);
        BARCODE_SYMBOLS.put("QR", ImageSymbology.Image_QRCode);
    }

    /**
     * GS1 AIs whose first two digits give a predefined length: no group separator follows them
     * in an element string.
     */
    private static final Set<String> PREDEFINED_LENGTH_AI_PREFIXES = new HashSet<String>(Arrays.asList(
            "00", "01", "02", "03", "04", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
            "31", "32", "33", "34", "35", "36", "41"));

    private static final char GS = '\u001D';

    private final String payloadString;
    private ImageSymbology symbology = ImageSymbology.Image_Unknown;
    private boolean watermark;
    private String version = "";
    private int versionNumber = -1;
    private int subType = -1;
    private String value = "";
    private String baseValue = "";
    private final Map<Payload.Representation, Object> representations = new LinkedHashMap<Payload.Representation, Object>();
    private final Map<String, String> gs1Data = new LinkedHashMap<String, String>();

    private CpmPath(String payloadString) {
        this.payloadString = payloadString;
    }

    /** Parses a payload string; null counts as "". Never throws. */
    public static CpmPath parse(String payloadString) {
        CpmPath path = new CpmPath(payloadString == null ? "" : payloadString);
        try {
            path.parse();
        } catch (RuntimeException e) {
            path.clear();
        }
        return path;
    }

    /** Symbology for the payload string prefix of a barcode, e.g. "EAN13". */
    public static String prefixFor(ImageSymbology symbology) {
        for (Map.Entry<String, ImageSymbology> entry : BARCODE_SYMBOLS.entrySet()) {
            if (entry.getValue() == symbology) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** GS1 mod-10 check over all digits but the last; true when the last digit matches. */
    public static boolean hasValidCheckDigit(String digits) {
        if (digits == null || digits.length() < 2 || !DIGITS.matcher(digits).matches()) {
            return false;
        }
        int sum = 0;
        int last = digits.length() - 1;
        for (int i = last - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        int check = (10 - (sum % 10)) % 10;
        return check == digits.charAt(last) - '0';
    }

    public String getPayloadString() {
        return payloadString;
    }

    public ImageSymbology getSymbology() {
        return symbology;
    }

    public boolean isWatermark() {
        return watermark;
    }

    /** "v" + version as written for watermarks ("v5", "V9"), else "". */
    public String getVersion() {
        return version;
    }

    /** Version number of a watermark, else -1. */
    public int getVersionNumber() {
        return versionNumber;
    }

    /** Subtype of a watermark, else -1. */
    public int getSubType() {
        return subType;
    }

    /** Watermark fields after "TBX:vN.M:", or the DATA of a barcode, else "". */
    public String getValue() {
        return value;
    }

    /** First field of a watermark (hex payload id for v5), else "". */
    public String getBaseValue() {
        return baseValue;
    }

    /** Present representations (no null values); values are shared, callers must copy Calendars. */
    public Map<Payload.Representation, Object> getRepresentations() {
        return Collections.unmodifiableMap(representations);
    }

    /** GS1 AI to raw value, in element string order. */
    public Map<String, String> getGs1Data() {
        return Collections.unmodifiableMap(gs1Data);
    }

    private void clear() {
        symbology = ImageSymbology.Image_Unknown;
        watermark = false;
        version = "";
        versionNumber = -1;
        subType = -1;
        value = "";
        baseValue = "";
        representations.clear();
        gs1Data.clear();
    }

    private void parse() {
        Matcher wm = WATERMARK.matcher(payloadString);
        if (wm.matches()) {
            parseWatermark(wm.group(1), Integer.parseInt(wm.group(2)), wm.group(3));
            return;
        }
        Matcher bc = BARCODE.matcher(payloadString);
        if (bc.matches()) {
            ImageSymbology sym = BARCODE_SYMBOLS.get(bc.group(1).toUpperCase(Locale.US));
            if (sym != null) {
                parseBarcode(sym, bc.group(2));
            }
        }
    }

    private void parseWatermark(String ver, int sub, String fields) {
        symbology = ImageSymbology.Image_Talbemex;
        watermark = true;
        version = ver;
        versionNumber = Integer.parseInt(ver.substring(1));
        subType = sub;
        value = fields;

        int colon = fields.indexOf(':');
        String first = (colon >= 0) ? fields.substring(0, colon) : fields;
        String rest = (colon >= 0) ? fields.substring(colon + 1) : null;
        baseValue = first;

        switch (versionNumber * 1000 + sub) {
            case 7000:
            case 8000:
                putGtin(normaliseGtin(fields));
                break;
            case 8001:
                if (rest != null && !first.isEmpty() && DIGITS.matcher(first).matches() && !rest.isEmpty()) {
                    representations.put(Payload.BasicRepresentation.GIAI, first + rest);
                    representations.put(Payload.GIAIFieldRepresentation.GIAI_CompanyPrefix, first);
                    representations.put(Payload.GIAIFieldRepresentation.GIAI_AssetID, rest);
                }
                break;
            case 9000:
                if (putGtin(normaliseGtin(first)) && rest != null && !rest.isEmpty()) {
                    representations.put(Payload.Sgtin96Representation.SGTIN96_SerialNumber, rest);
                }
                break;
            case 9001:
                if (putGtin(normaliseGtin(first)) && rest != null && !rest.isEmpty()) {
                    representations.put(Payload.BasicRepresentation.SimpleProductID_ExtraData, rest);
                }
                break;
            case 9002:
                baseValue = fields;
                parseGs1Bracketed(fields);
                break;
            default:
                // Print (v5) and other types carry only their base value.
                break;
        }
    }

    private void parseBarcode(ImageSymbology sym, String data) {
        symbology = sym;
        value = data;
        boolean digits = DIGITS.matcher(data).matches();
        int len = data.length();
        switch (sym) {
            case Image_1D_UPCA:
                if (digits && len == 12) {
                    representations.put(Payload.BasicRepresentation.UPC_A, data);
                    putGtin("00" + data);
                }
                break;
            case Image_1D_UPCE:
                if (digits && len == 8 && (data.charAt(0) == '0' || data.charAt(0) == '1')) {
                    representations.put(Payload.BasicRepresentation.UPC_E, data);
                    putGtin("00" + expandUpcE(data));
                }
                break;
            case Image_1D_EAN13:
                if (digits && len == 13) {
                    representations.put(Payload.BasicRepresentation.EAN_13, data);
                    putGtin("0" + data);
                }
                break;
            case Image_1D_EAN8:
                if (digits && len == 8) {
                    representations.put(Payload.BasicRepresentation.EAN_8, data);
                    putGtin("000000" + data);
                }
                break;
            case Image_1D_ITF_GTIN_14:
                if (digits && len == 14) {
                    putGtin(data);
                }
                break;
            case Image_1D_DataBar:
                if (digits && len == 14) {
                    parseGs1Bracketed("(01)" + data);
                } else if (data.startsWith("(")) {
                    parseGs1Bracketed(data);
                }
                break;
            case Image_1D_DataBar_Expanded:
                parseGs1Bracketed(data);
                break;
            default:
                // Code 39, Code 128 and QR Code carry only their data.
                break;
        }
    }

    /** Records the GTIN-14 and the shorter GTIN forms it can be written in; false for null. */
    private boolean putGtin(String gtin14) {
        if (gtin14 == null) {
            return false;
        }
        representations.put(Payload.BasicRepresentation.GTIN_14, gtin14);
        if (gtin14.startsWith("0") && !representations.containsKey(Payload.BasicRepresentation.EAN_13)) {
            representations.put(Payload.BasicRepresentation.EAN_13, gtin14.substring(1));
        }
        if (gtin14.startsWith("00")) {
            String upcA = gtin14.substring(2);
            if (!representations.containsKey(Payload.BasicRepresentation.UPC_A)) {
                representations.put(Payload.BasicRepresentation.UPC_A, upcA);
            }
            String upcE = compressUpcA(upcA);
            if (upcE != null && !representations.containsKey(Payload.BasicRepresentation.UPC_E)) {
                representations.put(Payload.BasicRepresentation.UPC_E, upcE);
            }
        }
        if (gtin14.startsWith("000000") && !representations.containsKey(Payload.BasicRepresentation.EAN_8)) {
            representations.put(Payload.BasicRepresentation.EAN_8, gtin14.substring(6));
        }
        return true;
    }

    /** GTIN-8/12/13/14 digits to GTIN-14 (left zero padding), or null. */
    static String normaliseGtin(String digits) {
        if (digits == null || !DIGITS.matcher(digits).matches()) {
            return null;
        }
        switch (digits.length()) {
            case 8:
                return "000000" + digits;
            case 12:
                return "00" + digits;
            case 13:
                return "0" + digits;
            case 14:
                return digits;
            default:
                return null;
        }
    }

    /** UPC-E (number system, six digits, check digit) to its 12-digit UPC-A. */
    static String expandUpcE(String upcE) {
        char ns = upcE.charAt(0);
        String d = upcE.substring(1, 7);
        char check = upcE.charAt(7);
        char last = d.charAt(5);
        String manufacturer;
        String product;
        switch (last) {
            case '0':
            case '1':
            case '2':
                manufacturer = d.substring(0, 2) + last + "00";
                product = "00" + d.substring(2, 5);
                break;
            case '3':
                manufacturer = d.substring(0, 3) + "00";
                product = "000" + d.substring(3, 5);
                break;
            case '4':
                manufacturer = d.substring(0, 4) + "0";
                product = "0000" + d.charAt(4);
                break;
            default:
                manufacturer = d.substring(0, 5);
                product = "0000" + last;
                break;
        }
        return ns + manufacturer + product + check;
    }

    /** The UPC-E form of a 12-digit UPC-A, or null when it has none. */
    static String compressUpcA(String upcA) {
        if (upcA.length() != 12 || (upcA.charAt(0) != '0' && upcA.charAt(0) != '1')) {
            return null;
        }
        char ns = upcA.charAt(0);
        String m = upcA.substring(1, 6);
        String p = upcA.substring(6, 11);
        char check = upcA.charAt(11);
        String[] bodies = {
                m.substring(0, 2) + p.substring(2, 5) + m.charAt(2),
                m.substring(0, 3) + p.substring(3, 5) + "3",
                m.substring(0, 4) + p.charAt(4) + "4",
                m + p.charAt(4)
        };
        for (String body : bodies) {
            String candidate = ns + body + check;
            if (expandUpcE(candidate).equals(upcA)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Parses "(AI)value(AI)value..." into the GS1 data, the GS1 lists and the typed AI values.
     * A malformed string gives none of them.
     */
    private void parseGs1Bracketed(String text) {
        Map<String, String> elements = new LinkedHashMap<String, String>();
        Matcher m = GS1_ELEMENT.matcher(text);
        int pos = 0;
        while (pos < text.length()) {
            if (!m.find(pos) || m.start() != pos) {
                return;
            }
            String ai = m.group(1);
            if (elements.containsKey(ai)) {
                return;
            }
            elements.put(ai, m.group(2));
            pos = m.end();
        }
        if (elements.isEmpty()) {
            return;
        }
        String gtin = elements.get("01");
        if (gtin != null && !(gtin.length() == 14 && DIGITS.matcher(gtin).matches())) {
            return;
        }

        gs1Data.putAll(elements);
        StringBuilder human = new StringBuilder();
        StringBuilder formatted = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> e : elements.entrySet()) {
            index++;
            human.append('(').append(e.getKey()).append(')').append(e.getValue());
            formatted.append(e.getKey()).append(e.getValue());
            boolean predefined = PREDEFINED_LENGTH_AI_PREFIXES.contains(e.getKey().substring(0, 2));
            if (!predefined && index < elements.size()) {
                formatted.append(GS);
            }
        }
        representations.put(Payload.BasicRepresentation.GS1_List, human.toString());
        representations.put(Payload.BasicRepresentation.GS1_Formatted_List, formatted.toString());
        putGtin(gtin);

        for (Map.Entry<String, String> e : elements.entrySet()) {
            String ai = e.getKey();
            String v = e.getValue();
            if (!DIGITS.matcher(v).matches()) {
                continue;
            }
            if (ai.equals("30") && v.length() <= 8) {
                putIfAbsent(Payload.GS1_AI_Representation.GS1_AI_ItemCount, Integer.valueOf(v));
            } else if (ai.equals("16") && v.length() == 6) {
                Calendar date = gs1Date(v);
                if (date != null) {
                    putIfAbsent(Payload.GS1_AI_Representation.GS1_AI_SellByDate, date);
                }
            } else if (ai.length() == 4 && ai.startsWith("392") && v.length() <= 15) {
                putIfAbsent(Payload.GS1_AI_Representation.GS1_AI_Price, decimal(v, ai.charAt(3) - '0'));
            } else if (ai.length() == 4 && ai.startsWith("310") && v.length() == 6) {
                putIfAbsent(Payload.GS1_AI_Representation.GS1_AI_WeightKg, decimal(v, ai.charAt(3) - '0'));
            } else if (ai.length() == 4 && ai.startsWith("320") && v.length() == 6) {
                putIfAbsent(Payload.GS1_AI_Representation.GS1_AI_WeightLb, decimal(v, ai.charAt(3) - '0'));
            }
        }
    }

    private void putIfAbsent(Payload.Representation rep, Object val) {
        if (!representations.containsKey(rep)) {
            representations.put(rep, val);
        }
    }

    /** Digits with the given number of decimal places, e.g. ("000500", 3) gives 0.500. */
    private static BigDecimal decimal(String digits, int scale) {
        return new BigDecimal(new BigInteger(digits), scale);
    }

    /**
     * GS1 date YYMMDD. The century puts the year within 49 years before to 50 years after the
     * current year; day 00 means the last day of the month. Null for an invalid date.
     */
    private static Calendar gs1Date(String yymmdd) {
        int yy = Integer.parseInt(yymmdd.substring(0, 2));
        int mm = Integer.parseInt(yymmdd.substring(2, 4));
        int dd = Integer.parseInt(yymmdd.substring(4, 6));
        if (mm < 1 || mm > 12) {
            return null;
        }
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int century = currentYear - (currentYear % 100);
        int diff = yy - (currentYear % 100);
        if (diff >= 51) {
            century -= 100;
        } else if (diff <= -50) {
            century += 100;
        }
        GregorianCalendar date = new GregorianCalendar(century + yy, mm - 1, 1);
        int maxDay = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (dd == 0) {
            dd = maxDay;
        }
        if (dd > maxDay) {
            return null;
        }
        date.set(Calendar.DAY_OF_MONTH, dd);
        return date;
    }
}
