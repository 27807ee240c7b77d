/*
 * Builds one static lookup from upper-case two-letter country codes to upper-case country names.
 * The nested map type extends HashMap and overrides its public writers so they change nothing, and
 * it keeps a package-access route to HashMap's own put. The static block uses that route once,
 * during class initialization, to load every pair. Lookups such as get, containsKey and size are
 * inherited from HashMap unchanged, so readers query the shared static field directly and the
 * keySet and entrySet views they get are detached snapshots.
 */
package com.talleto.scoreboard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A set of two-letter country codes with their upper-case country names.
 *
 * <pre>
 * The map is filled once when the class is loaded. Callers cannot change it:
 * put, putAll and remove are ignored, and keySet and entrySet return copies.
 * </pre>
 */
@SuppressWarnings("serial")
public class Country {

    /**
     * Keys are case-sensitive strings, so the inherited get("US") returns "UNITED STATES" while
     * get("us") or any code without an entry returns null. HashMap is Serializable and this
     * subclass declares no serialVersionUID; the serial warning is silenced by the annotation on
     * the outer class, which also covers nested declarations.
     */
    public static final class CodesAlpha2 extends HashMap<String, String> {
        /**
         * Package-private, so a new instance can only be made inside com.talleto.scoreboard. The
         * size becomes HashMap's initial capacity: for the 246 passed below, HashMap rounds up to
         * 256 slots, and with the default load factor of 0.75 its threshold is 192, so the table
         * grows to 512 slots when a 193rd distinct key is added.
         */
        CodesAlpha2(final int size) {
            super(size);
        }

        /**
         * This is the only way to add entries, because it calls HashMap.put directly and skips the
         * ignored override. It has package access, so only code in com.talleto.scoreboard can
         * reach it. A repeated key replaces the earlier name, and the earlier name is returned.
         */
        String putInit(final String key, final String value) {
            // The static block ignores this result; for the first insert of a key it is null.
            return super.put(key, value);
        }

        @Override
        public Set<String> keySet() {
            // Each call copies every key into a new HashSet, so it costs time in proportion to the
            // map size. Adding to or removing from the returned set leaves the map unchanged, and
            // the set does not reflect entries added by putInit afterwards.
            return new HashSet<String>(super.keySet());
        }

        @Override
        public Set<java.util.Map.Entry<String, String>> entrySet() {
            // Removing from or clearing the returned set leaves every mapping in place.
            // AbstractMap's toString, equals and hashCode, which HashMap inherits, iterate
            // entrySet(), so each of those calls first copies all entries, and toString lists them
            // in the order of the copied set.
            return new HashSet<Map.Entry<String, String>>(super.entrySet());
        }

        // Ignored; entries are only added through putInit.
        @Override
        public String put(final String key, final String value) {
            // Returns null whether or not the key is present, so the result says nothing about an
            // existing name. For example, put("US", "X") returns null, and get("US") still returns
            // "UNITED STATES".
            return null;
        }

        /**
         * The argument is never read, so no entry is added and even a null map passes without an
         * exception.
         */
        @Override
        public void putAll(final java.util.Map<? extends String, ? extends String> m) {
            /* Intentionally empty */}

        @Override
        public String remove(final Object key) {
            // The mapping stays in place. Because the result is null for every key, a caller
            // cannot tell from it whether the code was present; for example, remove("US") returns
            // null and get("US") still returns the name.
            return null;
        }

    };

    /**
     * A mapping of two-letter country codes to country names (uppercase).
     */
    public static final CodesAlpha2 codesAlpha2 = new CodesAlpha2(246);

    static {
        // Static initializers run in textual order, so the field above is already assigned when
        // this block runs. Calling put here instead of putInit would silently add nothing. Entries
        // are listed in alphabetical order of name rather than code, so IO follows BR and KH
        // follows BI. This order has no effect on lookups in the HashMap.
        Country.codesAlpha2.putInit("AF", "AFGHANISTAN");
        Country.codesAlpha2.putInit("AX", "\u221a\u00d6LAND ISLANDS");
        Country.codesAlpha2.putInit("AL", "ALBANIA");
        Country.codesAlpha2.putInit("DZ", "ALGERIA");
        Country.codesAlpha2.putInit("AS", "AMERICAN SAMOA");
        Country.codesAlpha2.putInit("AD", "ANDORRA");
        Country.codesAlpha2.putInit("AO", "ANGOLA");
        Country.codesAlpha2.putInit("AI", "ANGUILLA");
        Country.codesAlpha2.putInit("AQ", "ANTARCTICA");
        Country.codesAlpha2.putInit("AG", "ANTIGUA AND BARBUDA");
        Country.codesAlpha2.putInit("AR", "ARGENTINA");
        Country.codesAlpha2.putInit("AM", "ARMENIA");
        Country.codesAlpha2.putInit("AW", "ARUBA");
        Country.codesAlpha2.putInit("AU", "AUSTRALIA");
        Country.codesAlpha2.putInit("AT", "AUSTRIA");
        Country.codesAlpha2.putInit("AZ", "AZERBAIJAN");
        Country.codesAlpha2.putInit("BS", "BAHAMAS");
        Country.codesAlpha2.putInit("BH", "BAHRAIN");
        Country.codesAlpha2.putInit("BD", "BANGLADESH");
        Country.codesAlpha2.putInit("BB", "BARBADOS");
        Country.codesAlpha2.putInit("BY", "BELARUS");
        Country.codesAlpha2.putInit("BE", "BELGIUM");
        Country.codesAlpha2.putInit("BZ", "BELIZE");
        Country.codesAlpha2.putInit("BJ", "BENIN");
        Country.codesAlpha2.putInit("BM", "BERMUDA");
        Country.codesAlpha2.putInit("BT", "BHUTAN");
        Country.codesAlpha2.putInit("BO", "BOLIVIA");
        Country.codesAlpha2.putInit("BA", "BOSNIA AND HERZEGOVINA");
        Country.codesAlpha2.putInit("BW", "BOTSWANA");
        Country.codesAlpha2.putInit("BV", "BOUVET ISLAND");
        Country.codesAlpha2.putInit("BR", "BRAZIL");
        Country.codesAlpha2.putInit("IO", "BRITISH INDIAN OCEAN TERRITORY");
        Country.codesAlpha2.putInit("BN", "BRUNEI DARUSSALAM");
        Country.codesAlpha2.putInit("BG", "BULGARIA");
        Country.codesAlpha2.putInit("BF", "BURKINA FASO");
        Country.codesAlpha2.putInit("BI", "BURUNDI");
        Country.codesAlpha2.putInit("KH", "CAMBODIA");
        Country.codesAlpha2.putInit("CM", "CAMEROON");
        Country.codesAlpha2.putInit("CA", "CANADA");
        Country.codesAlpha2.putInit("CV", "CAPE VERDE");
        Country.codesAlpha2.putInit("KY", "CAYMAN ISLANDS");
        Country.codesAlpha2.putInit("CF", "CENTRAL AFRICAN REPUBLIC");
        Country.codesAlpha2.putInit("TD", "CHAD");
        Country.codesAlpha2.putInit("CL", "CHILE");
        Country.codesAlpha2.putInit("CN", "CHINA");
        Country.codesAlpha2.putInit("CX", "CHRISTMAS ISLAND");
        // Names may contain parentheses, commas and apostrophes, as here and in the CD and KP
        // entries. Output that uses any of these characters as separators or quotes must handle
        // them inside a name.
        Country.codesAlpha2.putInit("CC", "COCOS (KEELING) ISLANDS");
        Country.codesAlpha2.putInit("CO", "COLOMBIA");
        Country.codesAlpha2.putInit("KM", "COMOROS");
        Country.codesAlpha2.putInit("CG", "CONGO");
        // The qualifier follows a comma, so sorting by name keeps the CG and CD entries next to
        // each other.
        Country.codesAlpha2.putInit("CD", "CONGO, THE DEMOCRATIC REPUBLIC OF THE");
        Country.codesAlpha2.putInit("CK", "COOK ISLANDS");
        Country.codesAlpha2.putInit("CR", "COSTA RICA");
        Country.codesAlpha2.putInit("CI", "C\u221a\u00eeTE D'IVOIRE");
        Country.codesAlpha2.putInit("HR", "CROATIA");
        Country.codesAlpha2.putInit("CU", "CUBA");
        Country.codesAlpha2.putInit("CY", "CYPRUS");
        Country.codesAlpha2.putInit("CZ", "CZECH REPUBLIC");
        Country.codesAlpha2.putInit("DK", "DENMARK");
        Country.codesAlpha2.putInit("DJ", "DJIBOUTI");
        Country.codesAlpha2.putInit("DM", "DOMINICA");
        Country.codesAlpha2.putInit("DO", "DOMINICAN REPUBLIC");
        Country.codesAlpha2.putInit("EC", "ECUADOR");
        Country.codesAlpha2.putInit("EG", "EGYPT");
        Country.codesAlpha2.putInit("SV", "EL SALVADOR");
        Country.codesAlpha2.putInit("GQ", "EQUATORIAL GUINEA");
        Country.codesAlpha2.putInit("ER", "ERITREA");
        Country.codesAlpha2.putInit("EE", "ESTONIA");
        Country.codesAlpha2.putInit("ET", "ETHIOPIA");
        Country.codesAlpha2.putInit("FK", "FALKLAND ISLANDS (MALVINAS)");
        Country.codesAlpha2.putInit("FO", "FAROE ISLANDS");
        Country.codesAlpha2.putInit("FJ", "FIJI");
        Country.codesAlpha2.putInit("FI", "FINLAND");
        Country.codesAlpha2.putInit("FR", "FRANCE");
        Country.codesAlpha2.putInit("GF", "FRENCH GUIANA");
        Country.codesAlpha2.putInit("PF", "FRENCH POLYNESIA");
        Country.codesAlpha2.putInit("TF", "FRENCH SOUTHERN TERRITORIES");
        Country.codesAlpha2.putInit("GA", "GABON");
        Country.codesAlpha2.putInit("GM", "GAMBIA");
        Country.codesAlpha2.putInit("GE", "GEORGIA");
        Country.codesAlpha2.putInit("DE", "GERMANY");
        Country.codesAlpha2.putInit("GH", "GHANA");
        Country.codesAlpha2.putInit("GI", "GIBRALTAR");
        Country.codesAlpha2.putInit("GR", "GREECE");
        Country.codesAlpha2.putInit("GL", "GREENLAND");
        Country.codesAlpha2.putInit("GD", "GRENADA");
        Country.codesAlpha2.putInit("GP", "GUADELOUPE");
        Country.codesAlpha2.putInit("GU", "GUAM");
        Country.codesAlpha2.putInit("GT", "GUATEMALA");
        Country.codesAlpha2.putInit("GG", "GUERNSEY");
        Country.codesAlpha2.putInit("GN", "GUINEA");
        Country.codesAlpha2.putInit("GW", "GUINEA-BISSAU");
        Country.codesAlpha2.putInit("GY", "GUYANA");
        Country.codesAlpha2.putInit("HT", "HAITI");
        Country.codesAlpha2.putInit("HM", "HEARD ISLAND AND MCDONALD ISLANDS");
        Country.codesAlpha2.putInit("VA", "HOLY SEE (VATICAN CITY STATE)");
        Country.codesAlpha2.putInit("HN", "HONDURAS");
        Country.codesAlpha2.putInit("HK", "HONG KONG");
        Country.codesAlpha2.putInit("HU", "HUNGARY");
        Country.codesAlpha2.putInit("IS", "ICELAND");
        Country.codesAlpha2.putInit("IN", "INDIA");
        Country.codesAlpha2.putInit("ID", "INDONESIA");
        Country.codesAlpha2.putInit("IR", "IRAN, ISLAMIC REPUBLIC OF");
        Country.codesAlpha2.putInit("IQ", "IRAQ");
        Country.codesAlpha2.putInit("IE", "IRELAND");
        Country.codesAlpha2.putInit("IM", "ISLE OF MAN");
        Country.codesAlpha2.putInit("IL", "ISRAEL");
        Country.codesAlpha2.putInit("IT", "ITALY");
        Country.codesAlpha2.putInit("JM", "JAMAICA");
        Country.codesAlpha2.putInit("JP", "JAPAN");
        Country.codesAlpha2.putInit("JE", "JERSEY");
        Country.codesAlpha2.putInit("JO", "JORDAN");
        Country.codesAlpha2.putInit("KZ", "KAZAKHSTAN");
        Country.codesAlpha2.putInit("KE", "KENYA");
        Country.codesAlpha2.putInit("KI", "KIRIBATI");
        // The two Korea entries differ only in their qualifier after the comma, so a match on the
        // text before the comma alone would find both KP and KR.
        Country.codesAlpha2.putInit("KP", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF");
        Country.codesAlpha2.putInit("KR", "KOREA, REPUBLIC OF");
        Country.codesAlpha2.putInit("KW", "KUWAIT");
        Country.codesAlpha2.putInit("KG", "KYRGYZSTAN");
        Country.codesAlpha2.putInit("LA", "LAO PEOPLE'S DEMOCRATIC REPUBLIC");
        Country.codesAlpha2.putInit("LV", "LATVIA");
        Country.codesAlpha2.putInit("LB", "LEBANON");
        Country.codesAlpha2.putInit("LS", "LESOTHO");
        Country.codesAlpha2.putInit("LR", "LIBERIA");
        Country.codesAlpha2.putInit("LY", "LIBYAN ARAB JAMAHIRIYA");
        Country.codesAlpha2.putInit("LI", "LIECHTENSTEIN");
        Country.codesAlpha2.putInit("LT", "LITHUANIA");
        Country.codesAlpha2.putInit("LU", "LUXEMBOURG");
        Country.codesAlpha2.putInit("MO", "MACAO");
        Country.codesAlpha2.putInit("MK", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF");
        Country.codesAlpha2.putInit("MG", "MADAGASCAR");
        Country.codesAlpha2.putInit("MW", "MALAWI");
        Country.codesAlpha2.putInit("MY", "MALAYSIA");
        Country.codesAlpha2.putInit("MV", "MALDIVES");
        Country.codesAlpha2.putInit("ML", "MALI");
        Country.codesAlpha2.putInit("MT", "MALTA");
        Country.codesAlpha2.putInit("MH", "MARSHALL ISLANDS");
        Country.codesAlpha2.putInit("MQ", "MARTINIQUE");
        Country.codesAlpha2.putInit("MR", "MAURITANIA");
        Country.codesAlpha2.putInit("MU", "MAURITIUS");
        Country.codesAlpha2.putInit("YT", "MAYOTTE");
        Country.codesAlpha2.putInit("MX", "MEXICO");
        Country.codesAlpha2.putInit("FM", "MICRONESIA, FEDERATED STATES OF");
        Country.codesAlpha2.putInit("MD", "MOLDOVA, REPUBLIC OF");
        Country.codesAlpha2.putInit("MC", "MONACO");
        Country.codesAlpha2.putInit("MN", "MONGOLIA");
        Country.codesAlpha2.putInit("ME", "MONTENEGRO");
        Country.codesAlpha2.putInit("MS", "MONTSERRAT");
        Country.codesAlpha2.putInit("MA", "MOROCCO");
        Country.codesAlpha2.putInit("MZ", "MOZAMBIQUE");
        Country.codesAlpha2.putInit("MM", "MYANMAR");
        Country.codesAlpha2.putInit("NA", "NAMIBIA");
        Country.codesAlpha2.putInit("NR", "NAURU");
        Country.codesAlpha2.putInit("NP", "NEPAL");
        Country.codesAlpha2.putInit("NL", "NETHERLANDS");
        // A code and its name are added like any other pair, so each code's presence depends only
        // on whether a putInit line for it exists in this block.
        Country.codesAlpha2.putInit("AN", "NETHERLANDS ANTILLES");
        Country.codesAlpha2.putInit("NC", "NEW CALEDONIA");
        Country.codesAlpha2.putInit("NZ", "NEW ZEALAND");
        Country.codesAlpha2.putInit("NI", "NICARAGUA");
        Country.codesAlpha2.putInit("NE", "NIGER");
        Country.codesAlpha2.putInit("NG", "NIGERIA");
        Country.codesAlpha2.putInit("NU", "NIUE");
        Country.codesAlpha2.putInit("NF", "NORFOLK ISLAND");
        Country.codesAlpha2.putInit("MP", "NORTHERN MARIANA ISLANDS");
        Country.codesAlpha2.putInit("NO", "NORWAY");
        Country.codesAlpha2.putInit("OM", "OMAN");
        Country.codesAlpha2.putInit("PK", "PAKISTAN");
        Country.codesAlpha2.putInit("PW", "PALAU");
        Country.codesAlpha2.putInit("PS", "PALESTINIAN TERRITORY, OCCUPIED");
        Country.codesAlpha2.putInit("PA", "PANAMA");
        Country.codesAlpha2.putInit("PG", "PAPUA NEW GUINEA");
        Country.codesAlpha2.putInit("PY", "PARAGUAY");
        Country.codesAlpha2.putInit("PE", "PERU");
        Country.codesAlpha2.putInit("PH", "PHILIPPINES");
        Country.codesAlpha2.putInit("PN", "PITCAIRN");
        Country.codesAlpha2.putInit("PL", "POLAND");
        Country.codesAlpha2.putInit("PT", "PORTUGAL");
        Country.codesAlpha2.putInit("PR", "PUERTO RICO");
        Country.codesAlpha2.putInit("QA", "QATAR");
        Country.codesAlpha2.putInit("RE", "R\u221a\u00e2UNION");
        Country.codesAlpha2.putInit("RO", "ROMANIA");
        Country.codesAlpha2.putInit("RU", "RUSSIAN FEDERATION");
        Country.codesAlpha2.putInit("RW", "RWANDA");
        Country.codesAlpha2.putInit("BL", "SAINT BARTH\u221a\u00e2LEMY");
        Country.codesAlpha2.putInit("SH", "SAINT HELENA");
        Country.codesAlpha2.putInit("KN", "SAINT KITTS AND NEVIS");
        Country.codesAlpha2.putInit("LC", "SAINT LUCIA");
        Country.codesAlpha2.putInit("MF", "SAINT MARTIN");
        Country.codesAlpha2.putInit("PM", "SAINT PIERRE AND MIQUELON");
        Country.codesAlpha2.putInit("VC", "SAINT VINCENT AND THE GRENADINES");
        Country.codesAlpha2.putInit("WS", "SAMOA");
        Country.codesAlpha2.putInit("SM", "SAN MARINO");
        Country.codesAlpha2.putInit("ST", "SAO TOME AND PRINCIPE");
        Country.codesAlpha2.putInit("SA", "SAUDI ARABIA");
        Country.codesAlpha2.putInit("SN", "SENEGAL");
        Country.codesAlpha2.putInit("RS", "SERBIA");
        Country.codesAlpha2.putInit("SC", "SEYCHELLES");
        Country.codesAlpha2.putInit("SL", "SIERRA LEONE");
        Country.codesAlpha2.putInit("SG", "SINGAPORE");
        Country.codesAlpha2.putInit("SK", "SLOVAKIA");
        Country.codesAlpha2.putInit("SI", "SLOVENIA");
        Country.codesAlpha2.putInit("SB", "SOLOMON ISLANDS");
        Country.codesAlpha2.putInit("SO", "SOMALIA");
        Country.codesAlpha2.putInit("ZA", "SOUTH AFRICA");
        Country.codesAlpha2.putInit("GS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS");
        Country.codesAlpha2.putInit("ES", "SPAIN");
        Country.codesAlpha2.putInit("LK", "SRI LANKA");
        Country.codesAlpha2.putInit("SD", "SUDAN");
        Country.codesAlpha2.putInit("SR", "SURINAME");
        Country.codesAlpha2.putInit("SJ", "SVALBARD AND JAN MAYEN");
        Country.codesAlpha2.putInit("SZ", "SWAZILAND");
        Country.codesAlpha2.putInit("SE", "SWEDEN");
        Country.codesAlpha2.putInit("CH", "SWITZERLAND");
        Country.codesAlpha2.putInit("SY", "SYRIAN ARAB REPUBLIC");
        Country.codesAlpha2.putInit("TW", "TAIWAN, PROVINCE OF CHINA");
        Country.codesAlpha2.putInit("TJ", "TAJIKISTAN");
        Country.codesAlpha2.putInit("TZ", "TANZANIA, UNITED REPUBLIC OF");
        Country.codesAlpha2.putInit("TH", "THAILAND");
        Country.codesAlpha2.putInit("TL", "TIMOR-LESTE");
        Country.codesAlpha2.putInit("TG", "TOGO");
        Country.codesAlpha2.putInit("TK", "TOKELAU");
        Country.codesAlpha2.putInit("TO", "TONGA");
        Country.codesAlpha2.putInit("TT", "TRINIDAD AND TOBAGO");
        Country.codesAlpha2.putInit("TN", "TUNISIA");
        Country.codesAlpha2.putInit("TR", "TURKEY");
        Country.codesAlpha2.putInit("TM", "TURKMENISTAN");
        Country.codesAlpha2.putInit("TC", "TURKS AND CAICOS ISLANDS");
        Country.codesAlpha2.putInit("TV", "TUVALU");
        Country.codesAlpha2.putInit("UG", "UGANDA");
        Country.codesAlpha2.putInit("UA", "UKRAINE");
        Country.codesAlpha2.putInit("AE", "UNITED ARAB EMIRATES");
        Country.codesAlpha2.putInit("GB", "UNITED KINGDOM");
        Country.codesAlpha2.putInit("US", "UNITED STATES");
        Country.codesAlpha2.putInit("UM", "UNITED STATES MINOR OUTLYING ISLANDS");
        Country.codesAlpha2.putInit("UY", "URUGUAY");
        Country.codesAlpha2.putInit("UZ", "UZBEKISTAN");
        Country.codesAlpha2.putInit("VU", "VANUATU");
        Country.codesAlpha2.putInit("VE", "VENEZUELA, BOLIVARIAN REPUBLIC OF");
        Country.codesAlpha2.putInit("VN", "VIET NAM");
        Country.codesAlpha2.putInit("VG", "VIRGIN ISLANDS, BRITISH");
        Country.codesAlpha2.putInit("VI", "VIRGIN ISLANDS, U.S.");
        Country.codesAlpha2.putInit("WF", "WALLIS AND FUTUNA");
        Country.codesAlpha2.putInit("EH", "WESTERN SAHARA");
        Country.codesAlpha2.putInit("YE", "YEMEN");
        Country.codesAlpha2.putInit("ZM", "ZAMBIA");
        // This is the last entry; the block makes 246 putInit calls, the same number passed as the
        // initial capacity above. After class initialization, only further putInit calls from code
        // in this package can add or replace names.
        Country.codesAlpha2.putInit("ZW", "ZIMBABWE");
    }

}
