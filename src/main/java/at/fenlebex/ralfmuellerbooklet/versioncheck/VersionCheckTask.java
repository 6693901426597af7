/*
 * Runs a version check on a background thread and hands the parsed result to a callback on the UI
 * thread. fetchVersion tries each given URL in order. It first uses a cached response under an
 * hour old, then tries a download, and it returns the first result that parses. If every URL
 * fails, it falls back to any cached response, whatever its age. A JsonParser turns the JSON into
 * the result, using a channel string taken from the default app flavor. VersionCache keeps the raw
 * body and a save time per URL in the app's string storage.
 */
package at.fenlebex.ralfmuellerbooklet.versioncheck;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.Flavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.license.StringCodec;
import at.fenlebex.ralfmuellerbooklet.model.Version;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.StringUtils;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class VersionCheckTask<V> extends AsyncTask<String, Void, V> {
  /**
   * 1000 * 60 * 60 ms is one hour; the first factor is cast to long before multiplying.
   */
  private static final long MAX_AGE_MS = (long) 1000 * 60 * 60;

  private JsonParser<V> parser;
  private ResultCallback<V> listener;

  VersionCheckTask(JsonParser<V> parser, ResultCallback<V> listener) {
    this.parser = parser;
    this.listener = listener;
  }

  /**
   * Returns null if the package lookup fails.
   */
  static Version getInstalledVersion(Context context) {
    Version installedVersion = null;
    try {
      PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      String currentVersion = pkg.versionName;
      installedVersion = new Version(currentVersion);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return installedVersion;
  }

  /**
   * Returns null if the text is not valid JSON or the parser throws JSONException; other
   * exceptions pass through.
   */
  private V parseVersion(String content, String channel) {
    V version = null;
    try {
      JSONObject json = new JSONObject(content);
      version = parser.parse(json, channel);
    } catch (JSONException e) {
      Logger.logExceptionWithMessage(e, "Error parsing version check data");
    }
    return version;
  }

  /**
   * With returnOldResult false, an entry counts only if saved within MAX_AGE_MS: an entry saved 30
   * minutes ago is parsed, one saved 90 minutes ago gives null.
   */
  private V getCachedVersion(String url, String channel, boolean returnOldResult) {
    V version = null;
    if (VersionCache.exists(url)) {
      VersionCache cache = VersionCache.load(url);
      if (cache != null) {
        long updateTime = cache.lastUpdated.getTime();
        long nowTime = new Date().getTime();

        if (returnOldResult || updateTime > nowTime - MAX_AGE_MS) {
          version = parseVersion(cache.data, channel);
        }
      }
    }
    return version;
  }

  protected V fetchVersion(String... checkUrls) {
    V version = null;

    // Flavors other than the four listed leave the channel null.
    String channel = null;
    Flavor flavor = AppFlavor.getInstance().getDefaultFlavor();
    if (flavor == Flavor.PRO) {
      channel = "pro";
    } else if (flavor == Flavor.STANDARD) {
      channel = "std";
    } else if (flavor == Flavor.PRO_AMAZON) {
      channel = "proamazon";
    } else if (flavor == Flavor.DEMO) {
      channel = "demo";
    }

    HttpClient client = new DefaultHttpClient();

    for (int i = 0; i < checkUrls.length; i++) {
      String url = checkUrls[i];

      // Cache entries are keyed by the URL as passed in, not by the resolved address; save below
      // uses the same key.
      V cachedVersion = getCachedVersion(url, channel, false);
      if (cachedVersion != null) {
        return cachedVersion;
      }

      try {
        // the setting points the check at a server of one's own, where each file is named by its literal
        String server = NotfallfibelApp.getString("pref_server_url");
        // If a server preference is set, the passed value is appended to it after a slash;
        // otherwise StringCodec decodes the passed value into the address.
        url = !StringUtils.isBlank(server) ? server + "/" + url : new String(StringCodec.decode(url));
        HttpResponse response = client.execute(new HttpGet(url));
        if (response != null) {
          HttpEntity resEntityGet = response.getEntity();
          // A missing body is logged here; any throwable in this block is caught below and the
          // loop goes on to the next URL.
          if (resEntityGet == null) {
            Logger.logErrorAndThrow("HttpEntity was null.");
          } else {
            String data = EntityUtils.toString(resEntityGet, "UTF-8");
            // An empty body or data that does not parse is not cached, and the next URL is tried.
            if (data != null && data.length() > 0) {
              version = parseVersion(data, channel);
              if (version != null) {
                VersionCache cache = new VersionCache(data);
                cache.save(checkUrls[i]);

                return version;
              }
            }
          }
        }
      } catch (UnknownHostException ignored) {
      } catch (Throwable e) {
        Logger.logExceptionWithMessage(e, "Error loading version check");
      }
    }
    if (version == null) {
      // Second pass: the first cached entry that still parses is returned, however old it is.
      for (int i = 0; i < checkUrls.length; i++) {
        String url = checkUrls[i];

        V cachedVersion = getCachedVersion(url, channel, true);
        if (cachedVersion != null) {
          return cachedVersion;
        }
      }
    }
    return version;
  }

  @Override
  protected V doInBackground(String... checkUrls) {
    return fetchVersion(checkUrls);
  }

  @Override
  protected void onPostExecute(V result) {
    try {
      listener.onResult(result);
    } catch (Throwable e) {
      Logger.logExceptionWithMessage(e, "Error checking version");
    }
  }

  /**
   * Each URL is stored under two keys, PREFIX + DATA_KEY + url and PREFIX + TIME_KEY + url.
   */
  private static class VersionCache {
    private static final String PREFIX = "rckp_";
    private static final String DATA_KEY = "data_";
    private static final String TIME_KEY = "lu_";

    /**
     * Save times are stored as text at second precision; the fixed locale keeps format and parse
     * consistent.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    public String data;
    Date lastUpdated;

    VersionCache(String data) {
      this.data = data;
      lastUpdated = new Date();
    }

    private VersionCache(String data, Date lastUpdated) {
      this.data = data;
      this.lastUpdated = lastUpdated;
    }

    private String formatTimestamp() {
      return DATE_FORMAT.format(lastUpdated);
    }

    static VersionCache load(String url) {
      if (!exists(url)) {
        return null;
      }
      String data = NotfallfibelApp.getString(PREFIX + DATA_KEY + url);
      String timeStr = NotfallfibelApp.getString(PREFIX + TIME_KEY + url);

      Date time;
      try {
        time = DATE_FORMAT.parse(timeStr);
      } catch (ParseException e) {
        // An unreadable time becomes epoch 0, so the entry is always stale in the first pass but
        // still usable in the fallback pass.
        time = new Date();
        time.setTime(0);
      }

      return new VersionCache(data, time);
    }

    /**
     * Both keys must be present; an entry with only one of them counts as absent.
     */
    static boolean exists(String url) {
      return NotfallfibelApp.containsKey(PREFIX + DATA_KEY + url)
          && NotfallfibelApp.containsKey(PREFIX + TIME_KEY + url);
    }

    void save(String url) {
      NotfallfibelApp.putString(PREFIX + DATA_KEY + url, data);
      NotfallfibelApp.putString(PREFIX + TIME_KEY + url, formatTimestamp());
    }
  }

  /**
   * Builds the result from the downloaded JSON for the given channel; a JSONException makes the
   * result null.
   */
  interface JsonParser<V> {
    V parse(JSONObject json, String channel) throws JSONException;
  }

  /**
   * Receives the final result, possibly null, on the UI thread.
   */
  interface ResultCallback<V> {
    void onResult(V result);
  }
}
