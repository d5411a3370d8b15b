/*
 * Finds dealers near a coordinate by mapping a country code to a market name and then picking one
 * of three JSON endpoints for that market. Each endpoint URL comes from app preferences, with a
 * built-in default, and is fetched with HttpUtil.fetchJson. Each entry in the response becomes a
 * Dealer with its string fields trimmed. The file-based and default endpoints share parseDealers;
 * the remaining endpoint returns a nested array with different field names and is parsed inline.
 */
package app.carmodel.download;

import android.util.Log;

import app.carmodel.AppPrefs;
import app.download.HttpUtil;
import app.core.carmodel.model.Dealer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dealers util class
 */
public class DealerLocator {
  /**
   * Keys are lowercase two-letter country codes, and several countries share one market value;
   * findDealers lowercases its input with the English locale before the lookup, so "GB" and "gb"
   * both give "uk".
   */
  public Map<String, String> countryToMarket = new HashMap<String, String>() {
    {
      put("au", "australia");
      put("bn", "pap");
      put("kh", "pap");
      put("dk", "dk");
      put("ee", "eastern-europe");
      put("gr", "eastern-europe");
      put("gb", "uk");
      put("hk", "china");
      put("id", "pap");
      put("il", "eastern-europe");
      put("lk", "pap");
      put("my", "pap");
      put("mn", "pap");
      put("no", "no");
      put("ph", "pap");
      put("pl", "eastern-europe");
      put("pt", "portugal");
      put("ru", "russia");
      put("ch", "swiss");
      put("sg", "pap");
      put("sk", "eastern-europe");
      put("sv", "eastern-europe");
      put("kr", "pap");
      put("za", "middle-east");
      put("tw", "pap");
      put("th", "pap");
      put("cz", "eastern-europe");
      put("tr", "eastern-europe");
      put("ua", "eastern-europe");
      put("hu", "eastern-europe");
      put("vn", "pap");
      put("fr", "france");
      put("de", "germany");
      put("cn", "china");
      put("us", "usa");
      put("ca", "can");
    }
  };

  /**
   * A null country or one missing from the map falls to the market "none", which always reaches
   * the default service URL. Every branch returns a list, and the list is empty when the fetch
   * yields null.
   */
  public List<Dealer> findDealers(String country, final double latitude, final double longitude) {
    String market = null;
    if (country != null && countryToMarket.containsKey(country.toLowerCase(Locale.ENGLISH))) {
      market = countryToMarket.get(country.toLowerCase(Locale.ENGLISH));
    }
    else {
      market = "none";
    }
    if (market.equalsIgnoreCase("no") || market.equalsIgnoreCase("dk")) {
      // The "?" in the configured URL is replaced by the lowercase market, so the market "dk" asks
      // for a file named dealers_dk.json.
      String url = AppPrefs.getInstance().getString("pg.dealers.file.url", "http://content.vendor.example/p/dealers_?.json").replace("?", market.toLowerCase(Locale.ENGLISH));
      JSONObject json = HttpUtil.fetchJson(url);
      return parseDealers(json);
    }
    else if (market.equalsIgnoreCase("usa") || market.equalsIgnoreCase("can")) {
      // Market, latitude and longitude are appended as query values; this response holds an
      // "array" of arrays, and each object in each inner array becomes one dealer.
      String secondUrl = AppPrefs.getInstance().getString("pg.dealers.locator.url", "http://locator.partner.example/PD/connector/hook.php?action=getDealersLoc&country=") + market + "&lat=" + latitude + "&long=" + longitude;
      JSONObject json = HttpUtil.fetchJson(secondUrl);
      List<Dealer> list = new LinkedList<Dealer>();
      if (json != null) {
        try {
          // A missing key makes getJSONArray, getString or getDouble throw JSONException, which
          // ends the loops; dealers added before that point stay in the returned list.
          JSONArray array = json.getJSONArray("array");
          for (int i = 0; i < array.length(); ++i) {
            JSONArray dealerArray = array.getJSONArray(i);
            for (int j = 0; j < dealerArray.length(); ++j) {
              JSONObject dealerObject = dealerArray.getJSONObject(j);
              Dealer dealer = new Dealer();
              dealer.city = trimText(dealerObject.getString("dealerCity"));
              dealer.email = trimText(dealerObject.getString("dealerEmail"));
              dealer.latitude = dealerObject.getDouble("latitude");
              dealer.longitude = dealerObject.getDouble("longitude");
              dealer.name = trimText(dealerObject.getString("dealerName"));
              dealer.phone = trimText(dealerObject.getString("dealerPhone"));
              dealer.address = trimText(dealerObject.getString("dealerAddress"));
              dealer.website = trimText(dealerObject.getString("hostName"));
              dealer.zip = trimText(dealerObject.getString("dealerZip"));
              list.add(dealer);
            }
          }
        }
        catch (JSONException e) {
          Log.e(DealerLocator.class.toString(), "Error parsing dealers", e);
        }
      }
      return list;
    }
    // default url
    String url = AppPrefs.getInstance().getString("pg.dealers.service.url", "http://www.carmaker.example/all/DealerAppService/Enquiry.asmx/GetDealers?searchMode=proximity&_locationType=centre&market=#market&pool=#market&searchKey=#latitude%7C#longitude&language=");
    // replaceAll takes a regex, but the # placeholders hold no special characters, so each
    // occurrence is swapped as written; with latitude 48.1, "#latitude" becomes "48.1".
    url = url.replaceAll("#market", market);
    url = url.replaceAll("#latitude", latitude + "");
    url = url.replaceAll("#longitude", longitude + "");
    // The default URL ends with the language parameter, so this suffix fills it: "zh" for the
    // china market and "none" for every other market.
    if (market.equalsIgnoreCase("china")) {
      url += "zh"; // china language is zh
    }
    else {
      url += "none";
    }
    JSONObject json = HttpUtil.fetchJson(url);
    return parseDealers(json);
  }

  /**
   * Reads the "dealerSearchResult" array returned by the file-based and default endpoints. A null
   * json gives an empty list, and a JSONException stops parsing but keeps the dealers read so far.
   */
  public final List<Dealer> parseDealers(JSONObject json) {
    List<Dealer> list = new LinkedList<Dealer>();
    if (json != null) {
      try {
        JSONArray array = json.getJSONArray("dealerSearchResult");
        for (int i = 0; i < array.length(); ++i) {
          JSONObject dealerObject = array.getJSONObject(i);
          Dealer dealer = new Dealer();
          dealer.city = trimText(dealerObject.getString("city"));
          dealer.email = trimText(dealerObject.getString("mail"));
          dealer.latitude = dealerObject.getDouble("lat");
          dealer.longitude = dealerObject.getDouble("long");
          dealer.name = trimText(dealerObject.getString("name"));
          dealer.phone = trimText(dealerObject.getString("phone"));
          dealer.address = trimText(dealerObject.getString("street"));
          dealer.website = trimText(dealerObject.getString("url"));
          dealer.zip = trimText(dealerObject.getString("postCode"));
          list.add(dealer);
        }
      }
      catch (JSONException e) {
        Log.e(DealerLocator.class.toString(), "Error parsing dealers", e);
      }
    }
    return list;
  }

  /**
   * Returns null for null input, otherwise the text without leading and trailing whitespace.
   */
  public final String trimText(String text) {
    return text != null ? text.trim() : null;
  }

}
