/*
 * Builds portal URLs and sends account-related HTTP requests: registration, login, session token
 * fetch and account request. ApiPaths holds path templates in which "@" marks a value slot,
 * UrlBuilder turns them into absolute URLs under a root that the "portal.url" system property can
 * override, and each request method gets a client from HttpClientFactory, adds headers and posts a
 * JSON body. Results arrive asynchronously in the handler the caller passes in. createUser, login
 * and requestAccount add the CSRF token from STApp as a header.
 */
package com.st.stlifeaugmented.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.data.HttpClientFactory;
import com.st.stlifeaugmented.router.Logger;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
    /**
     * Paths relative to the API root; any "@" is filled in by UrlBuilder.apiUrlWithString or
     * apiUrlWithInt, and some templates already carry a _format query parameter.
     */
    public static class ApiPaths
    {
        /**
         * The private paths are used only by the request methods in this class.
         */
        private static String sessionTokenPath = "/rest/session/token";
        private static String loginPath = "/login";
        private static String registerPath = "/register";

        private static String accountRequestPath = "/user/account-request";

        public static String passwordPath = "/password?_format=hal_json";
        public static String userPath = "/user/@?_format=hal_json";
        public static String logoutPath = "/logout?_format=hal_json";

        public static String newsPath = "/news";
        public static String newsItemPath = "/news/@";

        public static String topicsPath = "/topics";
        public static String topicItemPath = "/topics/@";

        public static String libraryPath = "/library";
        public static String publicVideoPath = "/public_video";
        public static String videoPath = "/video";
        public static String privateLibraryPath = "/private_library";

        public static String quizPath = "/quizz";
        public static String quizResultCreatePath = "/quizz/@/results/create?_format=json";
        public static String quizItemPath = "/quizz/@";
        public static String publicQuizResultCreatePath = "/quizz/@/results_public/create?_format=json";
        public static String publicQuizItemPath = "/quizz_public/@";

        public static String contentPath = "/content/@";
    }

    public static class UrlBuilder
    {

        /**
         * The system property "portal.url" points the app at another portal, such as a local one.
         */
        private static String siteBase()
        {
            return System.getProperty("portal.url", "https://www.portal.example");
        }

        /**
         * Reads the same property and default as siteBase, so siteUrl and rootUrl give identical
         * URLs.
         */
        private static String siteRoot()
        {
            return System.getProperty("portal.url", "https://www.portal.example");
        }

        private static String apiRoot()
        {
            // Every API URL shares this prefix, e.g. apiUrl("/news") gives the root followed by
            // "/api/v1/news".
            return siteRoot() + "/api/v1";
        }

        public static String apiUrl(String path)
        {
            return apiRoot() + path;
        }

        public static String apiUrlWithString(String path, String value)
        {
            // String.replace fills every "@", e.g. apiUrlWithString(newsItemPath, "42") gives the
            // API root plus "/news/42".
            return apiRoot() + path.replace("@", value);
        }

        public static String apiUrlWithInt(String path, int value)
        {
            return apiRoot() + path.replace("@", String.valueOf(value));
        }

        public static String siteUrl(String path)
        {
            return siteBase() + path;
        }

        public static String rootUrl(String path)
        {
            return siteRoot() + path;
        }
    }

    /**
     * Posts a HAL registration body: _links.type.href points at the site's user type, and name and
     * mail are each a one-element array of {"value": ...}. Returns the request handle, or null if
     * the body cannot be encoded.
     */
    public static RequestHandle createUser(final Context context, final String name, final String mail, final AsyncHttpResponseHandler responseHandler) {
        final String url = UrlBuilder.apiUrl(ApiPaths.registerPath);

        try {
            AsyncHttpClient client = HttpClientFactory.createClient(context);
            client.addHeader("X-CSRF-Token", STApp.getCsrfToken());
            client.addHeader("Content-Type", "application/hal+json");

            JSONObject bodyJson = new JSONObject();

            JSONObject bundleJson = new JSONObject();

            JSONObject typeJson = new JSONObject();
            typeJson.put("href", UrlBuilder.siteRoot() + "/rest/type/user/user");
            bundleJson.put("type", typeJson);

            bodyJson.put("_links", bundleJson);

            JSONObject nameJSON = new JSONObject();
            nameJSON.put("value", name);

            JSONObject mailJSON = new JSONObject();
            mailJSON.put("value", mail);

            bodyJson.put("name", new JSONArray().put(nameJSON));
            bodyJson.put("mail", new JSONArray().put(mailJSON));

            Logger.debug("server.api", "url: " + url);
            Logger.debug("server.api", "body: " + bodyJson.toString());

            return client.post(context, url, new StringEntity(bodyJson.toString(), "application/json", "UTF-8"), "application/json", responseHandler);

        } catch (JSONException e) {
            e.printStackTrace();
            // The body's keys are fixed in code, so a JSONException is turned into an unchecked
            // exception instead of returning null.
            throw new IllegalStateException("A JSON error happened, it shouldn't. Check app's code");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only after an UnsupportedEncodingException, so callers must handle a null
        // handle.
        return null;
    }

    /**
     * Clears the stored session through STApp before sending. The token passed in goes into the
     * query string, while the X-CSRF-Token header comes from STApp.getCsrfToken().
     */
    public static RequestHandle login(final Context context, String user, String password, String csrfToken, AsyncHttpResponseHandler responseHandler) {
        STApp.clearSession(context);
        String url = UrlBuilder.apiUrl(ApiPaths.loginPath) + "?_format=hal_json&token=" + csrfToken;

        try {
            AsyncHttpClient client = HttpClientFactory.createClient(context);
            client.addHeader("X-CSRF-Token", STApp.getCsrfToken());
            client.addHeader("Content-Type", "application/hal+json");

            JSONObject json = new JSONObject();
            json.put("name", user);
            json.put("pass", password);

            Logger.debug("server.api", "url: " + url);

            return client.post(context, url, new StringEntity(json.toString(), "application/json", "UTF-8"), "application/json", responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("A JSON error happened, it shouldn't. Check app's code");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A plain GET with no extra headers that returns no handle; the response goes straight to
     * responseHandler.
     */
    public static void getSessionToken(Context context, AsyncHttpResponseHandler responseHandler) {
        String url = UrlBuilder.apiUrl(ApiPaths.sessionTokenPath);

        Logger.debug("server.api", "url: " + url);

        HttpClientFactory.createClient(context).get(url, responseHandler);
    }

    /**
     * Posts name, email, last_name and employe_number and returns nothing. On a JSON or encoding
     * error the trace is printed and the request is never sent, so the handler is not called.
     */
    public static void requestAccount(final Context context, final String userName, final String userLastName, final String email, final String pin, final AsyncHttpResponseHandler handler) {
        String url = UrlBuilder.apiUrl(ApiPaths.accountRequestPath);


        try {
            AsyncHttpClient client = HttpClientFactory.createClient(context);
            client.addHeader("X-CSRF-Token", STApp.getCsrfToken());
            client.addHeader("Content-Type", "application/hal+json");

            JSONObject json = new JSONObject();
            json.put("name", userName);
            json.put("email", email);
            json.put("last_name", userLastName);
            json.put("employe_number", pin);

            Logger.debug("server.api", "url: " + url);
            Logger.debug("server.api", "body: " + json.toString());

            client.post(context, url, new StringEntity(json.toString(), "application/json", "UTF-8"), "application/json", handler);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
