package ru.landaria.player.Apis;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.landaria.player.App;
import ru.landaria.player.Apis.models.ApiResponse;
import ru.landaria.player.Apis.models.MonetizationObject;
import ru.landaria.player.Apis.models.StoreData;

/**
 * The app's own server: plugin list, store catalogue, monetization data, promo dialogs and their
 * show/click reports, licence and activation checks. Its address is the "api_server" setting. A
 * check answers {"result": bool}; no key is made or accepted here, whatever the server is asked.
 */
public class LandariaApi {
    static final String DEFAULT_SERVER = "http://localhost:8089/";

    /** Where the ad banner is fetched from; a hidden settings gesture points it at a test page. */
    public static String adUrl;

    public static final Moshi moshi = new Moshi.Builder().build();

    /** The server's JSON resources, each answered as {"data": ...}. */
    public static final StaticApi staticApi = new StaticApi();

    public static class StaticApi {
        /** The store catalogue; runs when subscribed. */
        public Observable<ApiResponse<StoreData>> getStoreData() {
            return get("store", StoreData.class);
        }

        /** How the app is sold and its site prices; runs when subscribed. */
        public Observable<ApiResponse<MonetizationObject>> getMonetization() {
            return get("monetization", MonetizationObject.class);
        }

        private static <T> Observable<ApiResponse<T>> get(final String path, final Class<T> type) {
            return Observable.fromCallable(new Callable<ApiResponse<T>>() {
                @Override
                public ApiResponse<T> call() throws IOException {
                    String json = execute(new Request.Builder().url(url(path).build()).get().build());
                    return moshi.<ApiResponse<T>>adapter(Types.newParameterizedType(ApiResponse.class, type)).fromJson(json);
                }
            });
        }
    }

    /** The plugin list (JSON, {"plugins": {"vk": [...], ...}}). */
    public static String fetchPlugins() throws IOException {
        return execute(new Request.Builder().url(url("plugins").build()).get().build());
    }

    /** The promo dialogs (JSON, {"lang": [...], "items": [...]}); force asks past the server's cache. */
    public static String fetchDialogs(boolean force) throws IOException {
        return execute(new Request.Builder().url(url("dialogs").addQueryParameter("force", force ? "1" : "0").build())
                .get().build());
    }

    /** Reports that the dialog was shown in that language. */
    public static void reportShow(int dialogId, String lang) throws IOException {
        execute(post(url("events").addPathSegment("show").build(), new FormBody.Builder()
                .add("id", String.valueOf(dialogId)).add("lang", String.valueOf(lang)).build()));
    }

    /** Reports that the dialog's button was pressed. */
    public static void reportClick(int dialogId, String lang) throws IOException {
        execute(post(url("events").addPathSegment("click").build(), new FormBody.Builder()
                .add("id", String.valueOf(dialogId)).add("lang", String.valueOf(lang)).build()));
    }

    /** Checks an activation code for this device; bind is the account it is bound to, or null. */
    public static Boolean checkLicense(String code, String androidId, String bind) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("code", String.valueOf(code)).add("android_id", String.valueOf(androidId));
        if (bind != null)
            form.add("bind", bind);
        return result(execute(post(url("license").build(), form.build())));
    }

    /** Checks a paid skin's key for this device. */
    public static boolean checkLicenseTheme(String key, String androidId, String themeName, String bind)
            throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("code", String.valueOf(key))
                .add("android_id", String.valueOf(androidId)).add("theme", String.valueOf(themeName));
        if (bind != null)
            form.add("bind", bind);
        return result(execute(post(url("license").addPathSegment("theme").build(), form.build())));
    }

    private static boolean result(String json) throws IOException {
        try {
            return new JSONObject(json).getBoolean("result");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static HttpUrl.Builder url(String path) throws IOException {
        HttpUrl base = HttpUrl.parse(App.getPreferences().getString("api_server", DEFAULT_SERVER));
        if (base == null)
            throw new IOException("bad server address");
        return base.newBuilder().addPathSegment(path);
    }

    private static Request post(HttpUrl url, RequestBody body) {
        return new Request.Builder().url(url).post(body).build();
    }

    private static String execute(Request request) throws IOException {
        try (Response response = VkApi.client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("server answered " + response.code());
            return response.body().string();
        }
    }
}
