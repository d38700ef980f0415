/*
 * assembleRequestUrl appends authorization, date and host query parameters to the given URL. The
 * signature covers a text built from the host, the date and the request line, so a receiver
 * holding the same secret can rebuild that text from the parameters and the request and compare
 * HMACs. Every call uses the current time, so each call returns a different URL.
 */
package com.lenovo.xfasrdemo.translate.utils;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the service's WebSocket URL with HMAC-SHA256 over its host, the date and the request line.
 */
public class AuthUtils {

    public static String assembleRequestUrl(String requestUrl, String apiKey, String apiSecret) {
        try {
            // java.net.URL knows no ws:// or wss://, so they are read as http:// and https://.
            URL url = new URL(requestUrl.replaceFirst("^ws", "http"));
            // The US locale keeps day and month names in English whatever the device's language;
            // the time zone is GMT.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            // getHost leaves out any port, so a port in the URL is not signed.
            String host = url.getHost();
            String origin = "host: " + host + "\ndate: " + date + "\nGET " + url.getPath() + " HTTP/1.1";
            Mac mac = Mac.getInstance("hmacsha256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "hmacsha256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
            String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                    apiKey, "hmac-sha256", "host date request-line", signature);
            // The authorization text is Base64-encoded and then URL-encoded, because Base64 output
            // can contain + / and =; requestUrl must carry no query of its own, since "?" is
            // appended.
            return requestUrl + "?authorization="
                    + URLEncoder.encode(Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)), "UTF-8")
                    + "&date=" + URLEncoder.encode(date, "UTF-8")
                    + "&host=" + URLEncoder.encode(host, "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a bad URL or an unavailable HMAC algorithm, becomes a
            // RuntimeException that keeps the cause.
            throw new RuntimeException("assemble requestUrl error: " + e.getMessage(), e);
        }
    }
}
