/*
 * Holds the price data of one game item parsed from a server JSON object, plus store price fields
 * set afterwards. Prices live in a raw string of currency:price pairs separated by '|'. The price
 * getters look up the entry for a currency through lookUpCurrencyPrice and parse its number,
 * throwing when none exists. The item's currency is chosen from the device country at parse time.
 */
package com.syvitia.sdk.payment.bean;

import android.util.Log;

import java.io.Serializable;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGGameItemPurchase  implements Serializable {

    public static final String TAG = "IGGGameItemPurchase";
    private IGGCurrency.Currency currency;
    private String priceRawConfig;
    private String memo;

    public IGGGameItemPurchase()   {
    }

    /**
     * pcc_price_cfg and pcc_memo are required, since getString throws JSONException when either is
     * missing; a null pcc_price_usd gives a USDPrice of 0.
     */
    public static synchronized IGGGameItemPurchase createFromJSON(JSONObject jsonObject) throws JSONException {
        IGGGameItemPurchase item = new IGGGameItemPurchase();
        item.priceRawConfig = jsonObject.getString("pcc_price_cfg");
        item.memo = jsonObject.getString("pcc_memo");
        if (!jsonObject.isNull("pcc_price_usd"))
            item.USDPrice = Double.parseDouble(jsonObject.getString("pcc_price_usd"));
        else
            item.USDPrice = 0.0d;

        // Falls back to USD for countries IGGCurrency does not map; setCurrency can override the
        // result.
        item.currency = IGGCurrency.detectByCountry(IGGCurrency.Currency.USD);

        return item;
    }


    public IGGCurrency.Currency getCurrency() {
        return currency;
    }

    public void setCurrency(IGGCurrency.Currency currency) {
        this.currency = currency;
    }

    public double getUSDPrice() {
        return this.USDPrice;
    }

    public double getPrice() throws Exception {
        return getPriceByCurrency(currency);
    }

    public String getFormattedPrice() throws Exception {
        // Uses the default locale's number format, so grouping and decimal separators differ
        // between devices.
        return NumberFormat.getNumberInstance().format(getPriceByCurrency(currency));
    }

    /**
     * Example: with priceRawConfig "USD:0.99|TWD:30", TWD gives 30.0 and EUR throws "The price of
     * EUR is not found".
     */
    public double getPriceByCurrency(IGGCurrency.Currency cur) throws Exception {
        String[] cc = lookUpCurrencyPrice(cur.name());
        double price = 0;
        if (cc != null) {
            price = Double.parseDouble(cc[1]);
        } else {
            throw new Exception(String.format("The price of %s is not found", cur.name()));
        }
        return price;
    }

    public String getCurrencyDisplay() {
        return IGGCurrency.getDisplayName(currency);
    }

    public String getPriceRawConfig() {
        return priceRawConfig;
    }

    public synchronized String getMemo() {
        return memo;
    }

    public synchronized String getThirdPartyId() {
        return thirdPartyId;
    }

    public synchronized String getGooglePlayCurrencyPrice() {
        return this.googlePlayCurrencyPrice;
    }

    public synchronized void setGooglePlayCurrencyPrice(String price) {
        this.googlePlayCurrencyPrice = price;
    }

    public String getGooglePlayPriceCurrencyCode() {
        return this.googlePlayPriceCurrencyCode;
    }

    public void setGooglePlayPriceCurrencyCode(String code) {
        this.googlePlayPriceCurrencyCode = code;
    }

    private String[] lookUpCurrencyPrice(String cc) {
        Log.i(TAG, "lookUpCurrencyPrice for " + cc);
        // split takes a regex, so the pipe is escaped; a bare "|" would split between every
        // character.
        String[] configs = this.priceRawConfig.split("\\|");
        for (int i=0; i<configs.length; i++) {
            String[] arr = configs[i].split(":");
            // Names compare case-sensitively against Currency.name(), and the first matching pair
            // wins.
            if (arr[0].equals(cc)) {
                return arr;
            }
        }
        return null;
    }

    private double USDPrice;
    private String googlePlayCurrencyPrice;
    private String googlePlayPriceCurrencyCode;
    private String thirdPartyId;
}
