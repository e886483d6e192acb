/*
 * Holds app-wide lookup tables and settings for an Android app as its Application subclass, so one
 * instance lives for the process and every screen reads the same state. The constructor fills
 * fixed tables that translate hospital names (Chinese or English) to codes and back, district
 * codes to names, and specialty labels to codes and short names. Server-loaded data arrives later
 * through the setters, putSpecialtyEntry and putClusterCode, and resetClinicMapping empties those
 * tables before a reload. Static helpers mask patient IDs, rewrite one hospital code for one
 * specialty, and supply fixed status codes and UI sizes, while getActionPath maps action names to
 * path segments.
 */
package hk.org.ha.mbooking.utility;

import android.app.Application;
import android.util.Log;

import hk.org.ha.mbooking.utility.customCamera.CapturedImage;
import hk.org.ha.mbooking.utility.customCamera.CapturedImageProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Because this extends Application, Android creates it through the no-argument constructor before
 * any activity runs, so the fixed lookup tables are filled before any screen reads them.
 */
public class mBookingMapping extends Application implements CapturedImageProvider {

    private String enableSurvey;
    /**
     * Keyed by both Chinese and English hospital names, so one lookup serves either display
     * language; the Tuen Mun hospital and its eye centre share the code TMH here.
     */
    private Hashtable<String, String> chineseToCode = new Hashtable<>();
    private Hashtable<String, String> chineseToEnglish = new Hashtable<>();
    /**
     * Reverse of the Chinese keys of chineseToCode, except that the eye centre is keyed as TME
     * rather than TMH; normalizeHospitalCode produces TME for OPH so this lookup can find it.
     */
    private Hashtable<String, String> codeToChinese = new Hashtable<>();
    private Hashtable<String, String> codeToEnglish = new Hashtable<>();
    /**
     * Empty until putClusterCode is called with server data; resetClinicMapping clears it along
     * with the specialty tables.
     */
    private Hashtable<String, String> clusterCodes = new Hashtable<>();
    private Hashtable<String, String> districtChinese = new Hashtable<>();
    private Hashtable<String, String> districtEnglish = new Hashtable<>();
    /**
     * Holds three kinds of keys: bilingual labels and English names mapping to codes, plus codes
     * mapping to English names from initSpecialtyCodeToEnglishMap. The keys never overlap, so all
     * three sets coexist.
     */
    private Hashtable<String, String> specialtyToCode = new Hashtable<>();
    private Hashtable<String, String> specialtyCodeToChinese = new Hashtable<>();
    private Hashtable<String, String> specialtyChineseToShort = new Hashtable<>();
    /**
     * Uses the same "CHI" and "EN" values that getLocalizedDistrictName tests.
     */
    private String defaultLanguage = "CHI";
    private String hotline = "5555 0100";
    private String processStartPeriod = "14";
    private String processEndPeriod = "21";
    /**
     * Protection periods and retry limits start at these defaults and are replaced only by their
     * setters, which apply no checks, so zero or negative values are stored as given.
     */
    private int enquiryProtectionPeriod = 15;
    private int maxEnquiryRetry = 5;
    private int submissionProtectionPeriod = 60;
    private int maxSubmissionRetry = 5;
    private int sdkVersion;
    private boolean customCameraEnabled = false;
    private String versionName;
    private int ereferralExpiryPeriod;
    private boolean pseudoIdAllowed = false;
    private boolean eventLoggingEnabled = false;
    private String specialHkidList = "";
    /**
     * Static, so every instance shares it, and getEncodedValue returns it as is; nothing in this
     * class decodes or changes it.
     */
    private static String encodedValue = "bWJvb2stY29ycC1nYXQ=";
    /**
     * Replaced wholesale by setClinicLabels and setClinicEntries; the getters return the stored
     * list itself, so a caller that edits the returned list edits the shared state.
     */
    private ArrayList<String> clinicLabels = new ArrayList<>();
    private ArrayList<JSONArray> clinicEntries = new ArrayList<>();
    /**
     * Starts false and changes only through setAppInitialized; resetClinicMapping leaves it as it
     * is.
     */
    private boolean appInitialized = false;
    /**
     * One table per specialty code handled by putSpecialtyEntry and getSpecialtyEntry, twelve in
     * all. The codes in those switches match the values in specialtyToCode, so a code obtained
     * from a specialty name selects its table.
     */
    private Hashtable<String, String> ctsEntries = new Hashtable<>();
    private Hashtable<String, String> entEntries = new Hashtable<>();
    private Hashtable<String, String> gynEntries = new Hashtable<>();
    private Hashtable<String, String> medEntries = new Hashtable<>();
    private Hashtable<String, String> nsEntries = new Hashtable<>();
    private Hashtable<String, String> obsEntries = new Hashtable<>();
    private Hashtable<String, String> ophEntries = new Hashtable<>();
    private Hashtable<String, String> ortEntries = new Hashtable<>();
    private Hashtable<String, String> paeEntries = new Hashtable<>();
    private Hashtable<String, String> surEntries = new Hashtable<>();
    private Hashtable<String, String> anaEntries = new Hashtable<>();
    private Hashtable<String, String> oncEntries = new Hashtable<>();
    /**
     * Created once with this object and handed out by getCapturedImage, so every caller shares the
     * same instance.
     */
    private CapturedImage cameraHelper = new CapturedImage();
    private int captureOrientation = 0;
    private String encryptSuffix = "";
    /**
     * Reported by isClusterBySpecialty; no other method reads it.
     */
    private boolean appClinicMode = false;
    private boolean hasUpdateToken = false;

    /**
     * Fills only the fixed tables; the server-loaded tables stay empty here.
     * initSpecialtyNameToCodeMap and initSpecialtyCodeToEnglishMap both write specialtyToCode, and
     * since their keys differ their order does not matter. Because every init method puts into a
     * Hashtable, calling one again overwrites the same keys instead of adding duplicates.
     */
    public mBookingMapping() {
        initChineseToCodeMap();
        initChineseToEnglishMap();
        initCodeToChineseMap();
        initCodeToEnglishMap();
        initDistrictChineseMap();
        initDistrictEnglishMap();
        initSpecialtyNameToCodeMap();
        initSpecialtyCodeToChineseMap();
        initSpecialtyCodeToEnglishMap();
        initSpecialtyChineseToShortMap();
    }

    public static int getDialogTextSize() {
        return 22;
    }

    public static int getMinSdk() {
        return 18;
    }

    public static int getDialogButtonTextSize() {
        return 18;
    }

    public static String getPlatformName() {
        return "ANDROID";
    }

    /**
     * Only the pair (OPH, TMH) is rewritten, to TME, the code the code-to-name tables use for the
     * eye centre: (OPH, TMH) gives TME, while (MED, TMH) or (OPH, QEH) return the input. A null
     * specialty is tolerated because the literal is compared first, but specialty OPH with a null
     * hospitalCode throws NullPointerException.
     */
    public static String normalizeHospitalCode(String specialty, String hospitalCode) {
        if ("OPH".equals(specialty) && hospitalCode.equals("TMH")) {
            return "TME";
        }
        return hospitalCode;
    }

    /**
     * Only lengths 9 and 8 are masked; null, empty or any other length gives an empty string. Both
     * patterns hide the three characters just before the last four, so a 9-character X12345678
     * becomes X1***5678 and an 8-character 12345678 becomes 1***5678.
     */
    public static String maskPatientId(String id) {
        String masked = "";
        if (id != null) {
            int length = id.length();
            String mask;
            if (length == 9) {
                mask = "##***####";
            } else if (length == 8) {
                mask = "#***####";
            } else {
                return masked;
            }
            // Each pattern is exactly as long as the id it is chosen for, so maskByPattern never
            // reads past the end of the id.
            masked = maskByPattern(id, mask);
        }
        return masked;
    }

    // '#' takes the character at the same position of digits, '*' is copied as is
    private static String maskByPattern(String digits, String pattern) {
        StringBuilder builder = new StringBuilder();
        int digitIndex = 0;
        // digitIndex advances on '*' as well as '#', so each pattern position lines up with the
        // same position in digits and the starred characters are hidden rather than shifted. An
        // unexpected character is logged and dropped without advancing digitIndex. A pattern with
        // more '#' and '*' than digits has characters would make charAt throw.
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '#') {
                ch = digits.charAt(digitIndex);
            } else if (ch != '*') {
                Log.e("maskNumber exception", "Unexpected mask character:|" + digits + "|" + pattern + "|" + ch + "|");
                continue;
            }
            builder.append(ch);
            digitIndex++;
        }
        return builder.toString();
    }

    public static String getNewStatusCode() {
        return "N";
    }

    public static String getOpenStatusCode() {
        return "O";
    }

    public static String getUpdatedStatusCode() {
        return "U";
    }

    public static String getCancelledStatusCode() {
        return "C";
    }

    public static String getFailedStatusCode() {
        return "F";
    }

    public static String getQueuedStatusCode() {
        return "Q";
    }

    public static String getCompletedStatusCode() {
        return "C";
    }

    public boolean isCustomCameraEnabled() {
        return customCameraEnabled;
    }

    /**
     * 0 until setSdkVersion is called.
     */
    public int getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Null until setVersionName is called.
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * 0 until setEreferralExpiryPeriod is called.
     */
    public int getEreferralExpiryPeriod() {
        return ereferralExpiryPeriod;
    }

    /**
     * 300000 milliseconds is five minutes.
     */
    public int getSessionTimeoutMillis() {
        return 300000;
    }

    public int getBytesPerKilobyte() {
        return 1024;
    }

    /**
     * Multiplied by getBytesPerKilobyte, the limit in bytes is 2048 × 1024 = 2,097,152.
     */
    public int getMaxImageKilobytes() {
        return 2048;
    }

    /**
     * Null until setEnableSurvey is called.
     */
    public String getEnableSurvey() {
        return enableSurvey;
    }

    public boolean isPseudoIdAllowed() {
        return pseudoIdAllowed;
    }

    public boolean isEventLoggingEnabled() {
        return eventLoggingEnabled;
    }

    /**
     * Starts as an empty string rather than null until setSpecialHkidList replaces it.
     */
    public String getSpecialHkidList() {
        return specialHkidList;
    }

    public ArrayList<String> getClinicLabels() {
        return clinicLabels;
    }

    public ArrayList<JSONArray> getClinicEntries() {
        return clinicEntries;
    }

    public boolean isAppInitialized() {
        return appInitialized;
    }

    /**
     * Maps the screen density bucket to a factor: 160 dpi gives 0.33, 240 gives 0.5, 320 gives
     * 0.67, and any other value, such as 120 or 480, falls through to 1.0. It reads the
     * application's resources, so it is meant to be called after Android has attached the
     * Application to its context.
     */
    public double getDensityScale() {
        int density = getResources().getDisplayMetrics().densityDpi;
        if (density != 160) {
            if (density == 240) {
                return 0.5;
            }
            if (density != 320) {
                return 1.0;
            }
            return 0.67;
        }
        return 0.33;
    }

    public int getCaptureOrientation() {
        return captureOrientation;
    }

    public String getEncryptSuffix() {
        return encryptSuffix;
    }

    public String getEncodedValue() {
        return encodedValue;
    }

    @Override
    public CapturedImage getCapturedImage() {
        return cameraHelper;
    }

    /**
     * Accepts English names too, because chineseToCode holds both languages; an unknown name gives
     * null. Both Tuen Mun entries return TMH, so the eye centre becomes TME only after
     * normalizeHospitalCode.
     */
    public String getCodeFromChineseName(String chineseName) {
        return chineseToCode.get(chineseName);
    }

    public void setEnquiryProtectionPeriod(int period) {
        this.enquiryProtectionPeriod = period;
    }

    /**
     * Keys are hospital codes. A second call for the same hospital replaces its cluster, and
     * getClusterCode returns null for a hospital never put or cleared by resetClinicMapping.
     */
    public void putClusterCode(String hospitalCode, String clusterCode) {
        clusterCodes.put(hospitalCode, clusterCode);
    }

    /**
     * A type outside the twelve cases is ignored without error. A null type throws
     * NullPointerException from the string switch, and so does a null key or value, since
     * Hashtable rejects nulls. A repeated key replaces the earlier value.
     */
    public void putSpecialtyEntry(String type, String key, String value) {
        switch (type) {
            case "CTS":
                ctsEntries.put(key, value);
                break;
            case "ENT":
                entEntries.put(key, value);
                break;
            case "GYN":
                gynEntries.put(key, value);
                break;
            case "MED":
                medEntries.put(key, value);
                break;
            case "NS":
                nsEntries.put(key, value);
                break;
            case "OBS":
                obsEntries.put(key, value);
                break;
            case "OPH":
                ophEntries.put(key, value);
                break;
            case "ORT":
                ortEntries.put(key, value);
                break;
            case "PAE":
                paeEntries.put(key, value);
                break;
            case "SUR":
                surEntries.put(key, value);
                break;
            case "ANA":
                anaEntries.put(key, value);
                break;
            case "ONC":
                oncEntries.put(key, value);
                break;
        }
    }

    public void setClinicLabels(ArrayList<String> labels) {
        this.clinicLabels = labels;
    }

    public void setCustomCameraEnabled(boolean enabled) {
        this.customCameraEnabled = enabled;
    }

    public String getEnglishNameFromChinese(String chineseName) {
        return chineseToEnglish.get(chineseName);
    }

    /**
     * "CHI" picks Chinese and "EN" English; any other value, null included, falls back to Chinese.
     * Either branch returns null for an unknown code: ("EN", "NTW") gives New Territories West,
     * but ("EN", "XX") gives null.
     */
    public String getLocalizedDistrictName(String language, String code) {
        if ("CHI".equals(language)) {
            return getDistrictChineseName(code);
        }
        if ("EN".equals(language)) {
            return getDistrictEnglishName(code);
        }
        return getDistrictChineseName(code);
    }

    /**
     * Each hospital appears twice, under its Chinese and its English name with the same code, so
     * 32 hospitals give 64 keys.
     */
    public void initChineseToCodeMap() {
        chineseToCode.put("雅麗氏何妙齡那打素醫院", "AHN");
        chineseToCode.put("明愛醫院", "CMC");
        chineseToCode.put("廣華醫院", "KWH");
        chineseToCode.put("北區醫院", "NDH");
        chineseToCode.put("聖母醫院", "OLM");
        chineseToCode.put("瑪嘉烈醫院", "PMH");
        chineseToCode.put("博愛醫院", "POH");
        chineseToCode.put("威爾斯親王醫院", "PWH");
        chineseToCode.put("東區尤德夫人那打素醫院", "PYN");
        chineseToCode.put("瑪麗醫院", "QMH");
        chineseToCode.put("伊利沙伯醫院", "QEH");
        chineseToCode.put("將軍澳醫院", "TKO");
        chineseToCode.put("屯門醫院", "TMH");
        chineseToCode.put("基督教聯合醫院", "UCH");
        chineseToCode.put("仁濟醫院", "YCH");
        chineseToCode.put("葛量洪醫院", "GH");
        chineseToCode.put("東華三院馮堯敬醫院", "FYK");
        chineseToCode.put("律敦治醫院", "RH");
        chineseToCode.put("長洲醫院", "SJH");
        chineseToCode.put("東華東院", "TWE");
        chineseToCode.put("東華醫院", "TWH");
        chineseToCode.put("贊育醫院", "TYH");
        chineseToCode.put("香港佛教醫院", "BH");
        chineseToCode.put("香港眼科醫院", "HKE");
        chineseToCode.put("靈實醫院", "HHH");
        chineseToCode.put("九龍醫院", "KH");
        chineseToCode.put("北大嶼山醫院", "NLT");
        chineseToCode.put("沙田醫院", "SH");
        chineseToCode.put("大埔醫院", "TPH");
        // This key has spaces around the dash while its English counterpart has none; lookups must
        // match each string exactly.
        chineseToCode.put("屯門醫院 - 屯門眼科中心", "TMH");
        chineseToCode.put("大口環根德公爵夫人兒童醫院", "DKC");
        chineseToCode.put("天水圍醫院", "TSH");
        chineseToCode.put("Alice Ho Miu Ling Nethersole Hospital", "AHN");
        chineseToCode.put("Caritas Medical Centre", "CMC");
        chineseToCode.put("Kwong Wah Hospital", "KWH");
        chineseToCode.put("North District Hospital", "NDH");
        chineseToCode.put("Our Lady of Maryknoll Hospital", "OLM");
        chineseToCode.put("Princess Margaret Hospital", "PMH");
        chineseToCode.put("Pok Oi Hospital", "POH");
        chineseToCode.put("Prince of Wales Hospital", "PWH");
        chineseToCode.put("Pamela Youde Nethersole Eastern Hospital", "PYN");
        chineseToCode.put("Queen Mary Hospital", "QMH");
        chineseToCode.put("Queen Elizabeth Hospital", "QEH");
        chineseToCode.put("Tseung Kwan O Hospital", "TKO");
        chineseToCode.put("Tuen Mun Hospital", "TMH");
        chineseToCode.put("United Christian Hospital", "UCH");
        chineseToCode.put("Yan Chai Hospital", "YCH");
        chineseToCode.put("Grantham Hospital", "GH");
        chineseToCode.put("Tung Wah Group of Hospitals Fung Yiu King Hospital", "FYK");
        chineseToCode.put("Ruttonjee Hospital", "RH");
        chineseToCode.put("St. John Hospital", "SJH");
        chineseToCode.put("Tung Wah Eastern Hospital", "TWE");
        chineseToCode.put("Tung Wah Hospital", "TWH");
        chineseToCode.put("Tsan Yuk Hospital", "TYH");
        chineseToCode.put("Hong Kong Buddhist Hospital", "BH");
        chineseToCode.put("Hong Kong Eye Hospital", "HKE");
        chineseToCode.put("Haven of Hope Hospital", "HHH");
        chineseToCode.put("Kowloon Hospital", "KH");
        chineseToCode.put("North Lantau Hospital", "NLT");
        chineseToCode.put("Shatin Hospital", "SH");
        chineseToCode.put("Tai Po Hospital", "TPH");
        chineseToCode.put("Tuen Mun Hospital-Tuen Mun Eye Centre", "TMH");
        chineseToCode.put("The Duchess of Kent Children's Hospital at Sandy Bay", "DKC");
        chineseToCode.put("Tin Shui Wai Hospital", "TSH");
    }

    public void setPseudoIdAllowed(boolean allowed) {
        this.pseudoIdAllowed = allowed;
    }

    public void setMaxEnquiryRetry(int maxRetry) {
        this.maxEnquiryRetry = maxRetry;
    }

    public void setClinicEntries(ArrayList<JSONArray> entries) {
        this.clinicEntries = entries;
    }

    public String getChineseNameFromCode(String code) {
        return codeToChinese.get(code);
    }

    /**
     * Holds only the 32 Chinese names, so passing an English name to getEnglishNameFromChinese
     * returns null.
     */
    public void initChineseToEnglishMap() {
        chineseToEnglish.put("雅麗氏何妙齡那打素醫院", "Alice Ho Miu Ling Nethersole Hospital");
        chineseToEnglish.put("明愛醫院", "Caritas Medical Centre");
        chineseToEnglish.put("廣華醫院", "Kwong Wah Hospital");
        chineseToEnglish.put("北區醫院", "North District Hospital");
        chineseToEnglish.put("聖母醫院", "Our Lady of Maryknoll Hospital");
        chineseToEnglish.put("瑪嘉烈醫院", "Princess Margaret Hospital");
        chineseToEnglish.put("博愛醫院", "Pok Oi Hospital");
        chineseToEnglish.put("威爾斯親王醫院", "Prince of Wales Hospital");
        chineseToEnglish.put("東區尤德夫人那打素醫院", "Pamela Youde Nethersole Eastern Hospital");
        chineseToEnglish.put("瑪麗醫院", "Queen Mary Hospital");
        chineseToEnglish.put("伊利沙伯醫院", "Queen Elizabeth Hospital");
        chineseToEnglish.put("將軍澳醫院", "Tseung Kwan O Hospital");
        chineseToEnglish.put("屯門醫院", "Tuen Mun Hospital");
        chineseToEnglish.put("基督教聯合醫院", "United Christian Hospital");
        chineseToEnglish.put("仁濟醫院", "Yan Chai Hospital");
        chineseToEnglish.put("葛量洪醫院", "Grantham Hospital");
        chineseToEnglish.put("東華三院馮堯敬醫院", "Tung Wah Group of Hospitals Fung Yiu King Hospital");
        chineseToEnglish.put("律敦治醫院", "Ruttonjee Hospital");
        chineseToEnglish.put("長洲醫院", "St. John Hospital");
        chineseToEnglish.put("東華東院", "Tung Wah Eastern Hospital");
        chineseToEnglish.put("東華醫院", "Tung Wah Hospital");
        chineseToEnglish.put("贊育醫院", "Tsan Yuk Hospital");
        chineseToEnglish.put("香港佛教醫院", "Hong Kong Buddhist Hospital");
        chineseToEnglish.put("香港眼科醫院", "Hong Kong Eye Hospital");
        chineseToEnglish.put("靈實醫院", "Haven of Hope Hospital");
        chineseToEnglish.put("九龍醫院", "Kowloon Hospital");
        chineseToEnglish.put("北大嶼山醫院", "North Lantau Hospital");
        chineseToEnglish.put("沙田醫院", "Shatin Hospital");
        chineseToEnglish.put("大埔醫院", "Tai Po Hospital");
        chineseToEnglish.put("屯門醫院 - 屯門眼科中心", "Tuen Mun Hospital-Tuen Mun Eye Centre");
        chineseToEnglish.put("大口環根德公爵夫人兒童醫院", "The Duchess of Kent Children's Hospital at Sandy Bay");
        chineseToEnglish.put("天水圍醫院", "Tin Shui Wai Hospital");
    }

    public void setSubmissionProtectionPeriod(int period) {
        this.submissionProtectionPeriod = period;
    }

    public void setEventLoggingEnabled(boolean enabled) {
        this.eventLoggingEnabled = enabled;
    }

    public String getEnglishNameFromCode(String code) {
        return codeToEnglish.get(code);
    }

    /**
     * Three outcomes: a known type with a stored key returns the value, a known type with a
     * missing key returns null, and an unknown type returns the initial empty string, so null and
     * empty tell the two kinds of miss apart. A null type or key throws NullPointerException.
     */
    public String getSpecialtyEntry(String type, String key) {
        String value = "";
        switch (type) {
            case "CTS":
                value = ctsEntries.get(key);
                break;
            case "ENT":
                value = entEntries.get(key);
                break;
            case "GYN":
                value = gynEntries.get(key);
                break;
            case "MED":
                value = medEntries.get(key);
                break;
            case "NS":
                value = nsEntries.get(key);
                break;
            case "OBS":
                value = obsEntries.get(key);
                break;
            case "OPH":
                value = ophEntries.get(key);
                break;
            case "ORT":
                value = ortEntries.get(key);
                break;
            case "PAE":
                value = paeEntries.get(key);
                break;
            case "SUR":
                value = surEntries.get(key);
                break;
            case "ANA":
                value = anaEntries.get(key);
                break;
            case "ONC":
                value = oncEntries.get(key);
                break;
            default:
                break;
        }
        return value;
    }

    public void initCodeToChineseMap() {
        codeToChinese.put("AHN", "雅麗氏何妙齡那打素醫院");
        codeToChinese.put("CMC", "明愛醫院");
        codeToChinese.put("KWH", "廣華醫院");
        codeToChinese.put("NDH", "北區醫院");
        codeToChinese.put("OLM", "聖母醫院");
        codeToChinese.put("PMH", "瑪嘉烈醫院");
        codeToChinese.put("POH", "博愛醫院");
        codeToChinese.put("PWH", "威爾斯親王醫院");
        codeToChinese.put("PYN", "東區尤德夫人那打素醫院");
        codeToChinese.put("QMH", "瑪麗醫院");
        codeToChinese.put("QEH", "伊利沙伯醫院");
        codeToChinese.put("TKO", "將軍澳醫院");
        codeToChinese.put("TMH", "屯門醫院");
        codeToChinese.put("UCH", "基督教聯合醫院");
        codeToChinese.put("YCH", "仁濟醫院");
        codeToChinese.put("GH", "葛量洪醫院");
        codeToChinese.put("FYK", "東華三院馮堯敬醫院");
        codeToChinese.put("RH", "律敦治醫院");
        codeToChinese.put("SJH", "長洲醫院");
        codeToChinese.put("TWE", "東華東院");
        codeToChinese.put("TWH", "東華醫院");
        codeToChinese.put("TYH", "贊育醫院");
        codeToChinese.put("BH", "香港佛教醫院");
        codeToChinese.put("HKE", "香港眼科醫院");
        codeToChinese.put("HHH", "靈實醫院");
        codeToChinese.put("KH", "九龍醫院");
        codeToChinese.put("NLT", "北大嶼山醫院");
        codeToChinese.put("SH", "沙田醫院");
        codeToChinese.put("TPH", "大埔醫院");
        codeToChinese.put("TME", "屯門醫院 - 屯門眼科中心");
        codeToChinese.put("DKC", "大口環根德公爵夫人兒童醫院");
        codeToChinese.put("TSH", "天水圍醫院");
    }

    public void setMaxSubmissionRetry(int maxRetry) {
        this.maxSubmissionRetry = maxRetry;
    }

    public void setAppInitialized(boolean initialized) {
        this.appInitialized = initialized;
    }

    public String getDistrictChineseName(String code) {
        return districtChinese.get(code);
    }

    public void initCodeToEnglishMap() {
        codeToEnglish.put("AHN", "Alice Ho Miu Ling Nethersole Hospital");
        codeToEnglish.put("CMC", "Caritas Medical Centre");
        codeToEnglish.put("KWH", "Kwong Wah Hospital");
        codeToEnglish.put("NDH", "North District Hospital");
        codeToEnglish.put("OLM", "Our Lady of Maryknoll Hospital");
        codeToEnglish.put("PMH", "Princess Margaret Hospital");
        codeToEnglish.put("POH", "Pok Oi Hospital");
        codeToEnglish.put("PWH", "Prince of Wales Hospital");
        codeToEnglish.put("PYN", "Pamela Youde Nethersole Eastern Hospital");
        codeToEnglish.put("QMH", "Queen Mary Hospital");
        codeToEnglish.put("QEH", "Queen Elizabeth Hospital");
        codeToEnglish.put("TKO", "Tseung Kwan O Hospital");
        codeToEnglish.put("TMH", "Tuen Mun Hospital");
        codeToEnglish.put("UCH", "United Christian Hospital");
        codeToEnglish.put("YCH", "Yan Chai Hospital");
        codeToEnglish.put("GH", "Grantham Hospital");
        codeToEnglish.put("FYK", "Tung Wah Group of Hospitals Fung Yiu King Hospital");
        codeToEnglish.put("RH", "Ruttonjee Hospital");
        codeToEnglish.put("SJH", "St. John Hospital");
        codeToEnglish.put("TWE", "Tung Wah Eastern Hospital");
        codeToEnglish.put("TWH", "Tung Wah Hospital");
        codeToEnglish.put("TYH", "Tsan Yuk Hospital");
        codeToEnglish.put("BH", "Hong Kong Buddhist Hospital");
        codeToEnglish.put("HKE", "Hong Kong Eye Hospital");
        codeToEnglish.put("HHH", "Haven of Hope Hospital");
        codeToEnglish.put("KH", "Kowloon Hospital");
        codeToEnglish.put("NLT", "North Lantau Hospital");
        codeToEnglish.put("SH", "Shatin Hospital");
        codeToEnglish.put("TPH", "Tai Po Hospital");
        codeToEnglish.put("TME", "Tuen Mun Hospital-Tuen Mun Eye Centre");
        codeToEnglish.put("DKC", "The Duchess of Kent Children's Hospital at Sandy Bay");
        codeToEnglish.put("TSH", "Tin Shui Wai Hospital");
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDistrictEnglishName(String code) {
        return districtEnglish.get(code);
    }

    /**
     * Some district codes are spelled like hospital codes (HKE is also a hospital code in the
     * hospital tables), but they live in separate tables, so the same string gives different
     * results depending on which getter is called.
     */
    public void initDistrictChineseMap() {
        districtChinese.put("HKE", "港島東");
        districtChinese.put("HKW", "港島西");
        districtChinese.put("KC", "九龍中");
        districtChinese.put("KE", "九龍東");
        districtChinese.put("KW", "九龍西");
        districtChinese.put("NTE", "新界東");
        districtChinese.put("NTW", "新界西");
    }

    public void setEreferralExpiryPeriod(int ereferralExpiryPeriod) {
        this.ereferralExpiryPeriod = ereferralExpiryPeriod;
    }

    public String getClusterCode(String hospitalCode) {
        return clusterCodes.get(hospitalCode);
    }

    public void initDistrictEnglishMap() {
        districtEnglish.put("HKE", "Hong Kong East");
        districtEnglish.put("HKW", "Hong Kong West");
        districtEnglish.put("KC", "Kowloon Central");
        districtEnglish.put("KE", "Kowloon East");
        districtEnglish.put("KW", "Kowloon West");
        districtEnglish.put("NTE", "New Territories East");
        districtEnglish.put("NTW", "New Territories West");
    }

    public void setCaptureOrientation(int orientation) {
        this.captureOrientation = orientation;
    }

    /**
     * Accepts the bilingual label or the plain English name, so "Eye" and "眼科-Eye" both give OPH.
     * Passing a code returns its English name instead, because that table also holds the
     * code-to-English entries.
     */
    public String getSpecialtyCode(String chineseName) {
        return specialtyToCode.get(chineseName);
    }

    public void initSpecialtyNameToCodeMap() {
        specialtyToCode.put("婦科-Gynaecology", "GYN");
        specialtyToCode.put("耳鼻喉科-Ear, Nose, Throat", "ENT");
        specialtyToCode.put("眼科-Eye", "OPH");
        specialtyToCode.put("內科-Medicine", "MED");
        specialtyToCode.put("骨科-Orthopaedics and Traumatology", "ORT");
        specialtyToCode.put("兒科-Paediatrics", "PAE");
        specialtyToCode.put("外科-Surgery", "SUR");
        specialtyToCode.put("神經外科-Neurosurgery", "NS");
        specialtyToCode.put("心胸外科-Cardiothoracic Surgery", "CTS");
        specialtyToCode.put("產科-Obstetrics", "OBS");
        // The bilingual ANA label ends in plain Anaesthesiology, while the English-only key and
        // the code's English name carry (Pain Clinic); both names still map to ANA.
        specialtyToCode.put("麻醉科 (痛症科門診)-Anaesthesiology", "ANA");
        specialtyToCode.put("臨床腫瘤科-Clinical Oncology", "ONC");
        specialtyToCode.put("Gynaecology", "GYN");
        specialtyToCode.put("Ear, Nose, Throat", "ENT");
        specialtyToCode.put("Eye", "OPH");
        specialtyToCode.put("Medicine", "MED");
        specialtyToCode.put("Orthopaedics and Traumatology", "ORT");
        specialtyToCode.put("Paediatrics", "PAE");
        specialtyToCode.put("Surgery", "SUR");
        specialtyToCode.put("Neurosurgery", "NS");
        specialtyToCode.put("Cardiothoracic Surgery", "CTS");
        specialtyToCode.put("Obstetrics", "OBS");
        specialtyToCode.put("Anaesthesiology (Pain Clinic)", "ANA");
        specialtyToCode.put("Clinical Oncology", "ONC");
    }

    /**
     * Returns the bilingual label, which is also a key of specialtyToCode and
     * specialtyChineseToShort, so ENT leads to 耳鼻喉科-Ear, Nose, Throat, and from there to the short
     * name 耳鼻喉科 or back to ENT.
     */
    public String getSpecialtyChineseName(String code) {
        return specialtyCodeToChinese.get(code);
    }

    public void initSpecialtyCodeToChineseMap() {
        specialtyCodeToChinese.put("GYN", "婦科-Gynaecology");
        specialtyCodeToChinese.put("ENT", "耳鼻喉科-Ear, Nose, Throat");
        specialtyCodeToChinese.put("OPH", "眼科-Eye");
        specialtyCodeToChinese.put("MED", "內科-Medicine");
        specialtyCodeToChinese.put("ORT", "骨科-Orthopaedics and Traumatology");
        specialtyCodeToChinese.put("PAE", "兒科-Paediatrics");
        specialtyCodeToChinese.put("SUR", "外科-Surgery");
        specialtyCodeToChinese.put("NS", "神經外科-Neurosurgery");
        specialtyCodeToChinese.put("CTS", "心胸外科-Cardiothoracic Surgery");
        specialtyCodeToChinese.put("OBS", "產科-Obstetrics");
        specialtyCodeToChinese.put("ANA", "麻醉科 (痛症科門診)-Anaesthesiology");
        specialtyCodeToChinese.put("ONC", "臨床腫瘤科-Clinical Oncology");
    }

    /**
     * Looks up specialtyToCode with a code key and so reaches the entries added by
     * initSpecialtyCodeToEnglishMap, such as ANA giving Anaesthesiology (Pain Clinic); passing a
     * name instead returns a code.
     */
    public String getSpecialtyEnglishName(String code) {
        return specialtyToCode.get(code);
    }

    // Code-to-English entries share the name-to-code table
    public void initSpecialtyCodeToEnglishMap() {
        specialtyToCode.put("GYN", "Gynaecology");
        specialtyToCode.put("ENT", "Ear, Nose, Throat");
        specialtyToCode.put("OPH", "Eye");
        specialtyToCode.put("MED", "Medicine");
        specialtyToCode.put("ORT", "Orthopaedics and Traumatology");
        specialtyToCode.put("PAE", "Paediatrics");
        specialtyToCode.put("SUR", "Surgery");
        specialtyToCode.put("NS", "Neurosurgery");
        specialtyToCode.put("CTS", "Cardiothoracic Surgery");
        specialtyToCode.put("OBS", "Obstetrics");
        specialtyToCode.put("ANA", "Anaesthesiology (Pain Clinic)");
        specialtyToCode.put("ONC", "Clinical Oncology");
    }

    /**
     * Only the twelve bilingual labels are keys, so an English name or a code returns null.
     */
    public String getSpecialtyShortName(String chineseName) {
        return specialtyChineseToShort.get(chineseName);
    }

    public void initSpecialtyChineseToShortMap() {
        specialtyChineseToShort.put("婦科-Gynaecology", "婦科");
        specialtyChineseToShort.put("耳鼻喉科-Ear, Nose, Throat", "耳鼻喉科");
        specialtyChineseToShort.put("眼科-Eye", "眼科");
        specialtyChineseToShort.put("內科-Medicine", "內科");
        specialtyChineseToShort.put("骨科-Orthopaedics and Traumatology", "骨科");
        specialtyChineseToShort.put("兒科-Paediatrics", "兒科");
        specialtyChineseToShort.put("外科-Surgery", "外科");
        specialtyChineseToShort.put("神經外科-Neurosurgery", "神經外科");
        specialtyChineseToShort.put("心胸外科-Cardiothoracic Surgery", "心胸外科");
        specialtyChineseToShort.put("產科-Obstetrics", "產科");
        specialtyChineseToShort.put("麻醉科 (痛症科門診)-Anaesthesiology", "麻醉科 (痛症科門診)");
        specialtyChineseToShort.put("臨床腫瘤科-Clinical Oncology", "臨床腫瘤科");
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String language) {
        this.defaultLanguage = language;
    }

    public String getHotline() {
        return hotline;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    /**
     * Periods are kept as strings, "14" and "21" by default. Callers must parse them before
     * comparing.
     */
    public String getProcessStartPeriod() {
        return processStartPeriod;
    }

    public void setProcessStartPeriod(String period) {
        this.processStartPeriod = period;
    }

    public String getProcessEndPeriod() {
        return processEndPeriod;
    }

    public void setProcessEndPeriod(String period) {
        this.processEndPeriod = period;
    }

    public int getEnquiryProtectionPeriod() {
        return enquiryProtectionPeriod;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getMaxEnquiryRetry() {
        return maxEnquiryRetry;
    }

    /**
     * Splits off the final character: "A1234567" becomes "A123456(7)" and a one-character "X"
     * becomes "(X)". An empty string throws StringIndexOutOfBoundsException from substring(0, -1),
     * and null throws NullPointerException.
     */
    public String formatWithLastCharInParens(String text) {
        return text.substring(0, text.length() - 1) + "(" + text.substring(text.length() - 1) + ")";
    }

    public int getSubmissionProtectionPeriod() {
        return submissionProtectionPeriod;
    }

    /**
     * Unknown actions return an empty string rather than throwing, so an unrecognised action
     * yields an empty path segment; a null action throws NullPointerException from the string
     * switch.
     */
    public String getActionPath(String action) {
        switch (action) {
            case "GET_SALT":
                return "salt";
            case "GET_PARAM":
                return "start";
            case "SUBMIT":
                return "submission";
            case "RESUBMIT":
                return "resubmission";
            case "ENQUIRY":
                return "enquiry";
            case "WRITE_TIME_LOG":
                return "logging";
            case "SUBMIT_QRCODE":
                return "qrcodesubmission";
            case "RESUBMIT_QRCODE":
                return "qrcoderesubmission";
            case "CANCEL_APPT":
                return "cancelappointment";
            case "SURVEY_QUESTIONS":
                return "surveyquestions";
            case "SURVEY":
                return "survey";
            case "ERROR_LOG":
                return "errorlog";
            case "REMINDER_CALLBACK":
                return "remindercallback";
            case "UPDATE_TOKEN":
                return "devicetokenupdate";
            case "GET_DATA":
                return "appdata";
            case "FEEDBACK_APPT_ENQ":
                return "enquiryfeedback";
            default:
                return "";
        }
    }

    public int getMaxSubmissionRetry() {
        return maxSubmissionRetry;
    }

    public void setEnableSurvey(String enableSurvey) {
        this.enableSurvey = enableSurvey;
    }

    public void setSpecialHkidList(String list) {
        this.specialHkidList = list;
    }

    public void setEncryptSuffix(String suffix) {
        this.encryptSuffix = suffix;
    }

    public void setAppClinicMode(boolean appClinicMode) {
        this.appClinicMode = appClinicMode;
    }

    public boolean isClusterBySpecialty() {
        return appClinicMode;
    }

    public void setHasUpdateToken(boolean hasUpdateToken) {
        this.hasUpdateToken = hasUpdateToken;
    }

    public boolean hasUpdateToken() {
        return hasUpdateToken;
    }

    /**
     * Empties the per-specialty clinic tables and the hospital-to-cluster map before a new load.
     */
    public void resetClinicMapping() {
        // Only server-loaded tables are cleared: the constructor-built name tables, clinicLabels,
        // clinicEntries and every flag keep their values, so new clinic lists arrive only through
        // their setters.
        Hashtable[] tables = {ctsEntries, entEntries, gynEntries, medEntries, nsEntries, obsEntries, ophEntries, ortEntries, paeEntries, surEntries, anaEntries, oncEntries, clusterCodes};
        for (Hashtable table : tables) {
            table.clear();
        }
    }
}
