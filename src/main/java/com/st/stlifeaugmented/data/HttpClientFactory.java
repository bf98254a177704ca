package com.st.stlifeaugmented.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HttpClientFactory {
  /**
   * Builds a client that trusts the CA chain bundled as a raw resource. If loading that chain
   * fails, a default client is returned. Either way, the client keeps no cookies.
   */
  public static AsyncHttpClient createClient(Context context) {
    AsyncHttpClient client;

    try {
      // this requires checking our custom CA certificate.
      final KeyStore keyStore = MySSLSocketFactory.getKeystoreOfCA(
        context.getResources().openRawResource(R.raw.stintegrity_com_chain));
      client = new AsyncHttpClient();
      SSLSocketFactory sf = new SSLSocketFactory(keyStore);
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      client.setSSLSocketFactory(sf);
    } catch (Exception e) {
      // otherwise use the standard client.
      client = new AsyncHttpClient();
    }

    // there shouldn't be any store cookies.
    client.setCookieStore(new EmptyCookieStore());
    // URLs go out as built: the callers encode their query values, which decoding and encoding
    // the whole URL again would split at an encoded "&".
    client.setURLEncodingEnabled(false);

    return client;
  }

  /**
   * Discards every cookie, so no server-set cookie is sent on later requests.
   */
  private static class EmptyCookieStore implements CookieStore {

    @Override
    public void addCookie(Cookie cookie) {}

    @Override
    public List<Cookie> getCookies() {
      return new ArrayList<>();
    }

    @Override
    public boolean clearExpired(Date date) {
      return true;
    }

    @Override
    public void clear() {}
  }
}
