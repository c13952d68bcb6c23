/*
 * Maps the device's country to one of the supported currencies and gives each currency a label for
 * display. Both lookup tables are static, built on the first call of their method and then reused.
 * detectByCountry reads the country code through DeviceUtil from the application held by
 * IGGSDK.sharedInstance().
 */
package com.syvitia.sdk.payment.bean;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.DeviceUtil;

import java.util.HashMap;
import java.util.Locale;

public class IGGCurrency {
    public enum Currency {
        USD, RMB, EUR, TWD, BRL, MXN, THB, RUB, JPY, KRW, IDR, VND,
        AED, QAR, EGP
    }

    /**
     * Upper-case two-letter country code to Currency name. Five euro countries share EUR, and
     * countries without an entry get the caller's default.
     */
    private static HashMap<String, String> countryCurrencyMap;
    /**
     * Currency name to display label; only TWD has one.
     */
    private static HashMap<String, String> displayNameMap;

    public static Currency detectByCountry(Currency defaultCurrency) {
        if (countryCurrencyMap == null) {
            countryCurrencyMap = new HashMap<String, String>();
            countryCurrencyMap.put("AS", Currency.USD.name());
            countryCurrencyMap.put("TW", Currency.TWD.name());
            countryCurrencyMap.put("BR", Currency.BRL.name());
            countryCurrencyMap.put("MX", Currency.MXN.name());
            countryCurrencyMap.put("TH", Currency.THB.name());
            countryCurrencyMap.put("RU", Currency.RUB.name());
            countryCurrencyMap.put("JP", Currency.JPY.name());
            countryCurrencyMap.put("KR", Currency.KRW.name());
            countryCurrencyMap.put("VN", Currency.VND.name());
            countryCurrencyMap.put("ID", Currency.IDR.name());
            countryCurrencyMap.put("CN", Currency.RMB.name());
            countryCurrencyMap.put("DE", Currency.EUR.name());
            countryCurrencyMap.put("ES", Currency.EUR.name());
            countryCurrencyMap.put("IT", Currency.EUR.name());
            countryCurrencyMap.put("PT", Currency.EUR.name());
            countryCurrencyMap.put("FR", Currency.EUR.name());
            countryCurrencyMap.put("AE", Currency.AED.name());
            countryCurrencyMap.put("QA", Currency.QAR.name());
            countryCurrencyMap.put("EG", Currency.EGP.name());
        }
        String country;
        // Locale.US keeps the upper-casing independent of the device locale, so "fr" always
        // becomes "FR" and yields EUR.
        country = DeviceUtil.getCountryCode(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US);
        String currencyName = countryCurrencyMap.get(country);
        if (currencyName==null) {
            return defaultCurrency;
        }
        // Stored values come from Currency.name(), so valueOf finds the constant.
        return Currency.valueOf(currencyName);
    }

    public static String getDisplayName(Currency currency) {
        if (displayNameMap == null) {
            displayNameMap = new HashMap<String, String>();
            displayNameMap.put(Currency.TWD.name(), "NT$");
        }
        String name = displayNameMap.get(currency.name());
        // Falls back to the enum name, e.g. JPY shows as "JPY" while TWD shows as "NT$".
        if (name == null) {
            return currency.name();
        }
        return name;
    }
}
