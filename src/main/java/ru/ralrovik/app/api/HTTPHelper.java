package ru.ralrovik.app.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Помощник для HTTP запросов: сборка адреса с параметрами и GET запрос.
 */
public class HTTPHelper {

    private static final String CHARSET = "UTF-8";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Собирает адрес запроса: base, затем "?" (или "&", если в base уже есть запрос) и параметры
     * key=value через "&", значения закодированы в UTF-8. Parameters go in key order, so the same
     * request always gives the same string (RestAPI uses it as the APICash key). Null values are
     * left out.
     */
    public static String constructURL(String base, Map<String, String> params) {
        StringBuilder url = new StringBuilder(base);
        if (params != null && !params.isEmpty()) {
            char separator = base.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                url.append(separator)
                        .append(urlEncode(param.getKey()))
                        .append('=')
                        .append(urlEncode(param.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }

    /**
     * GET запрос.
     * @param url адрес
     * @return тело ответа или null, если запрос не удался (нет связи, код ответа не 2xx и ответ
     * не JSON)
     */
    public static String GET(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code >= 200 && code <= 299) {
                return convertInputStreamToString(connection.getInputStream());
            }
            // An error status still counts as an answer when it is the API's JSON (its "error"
            // object then reaches the user); anything else is a failure.
            String contentType = connection.getContentType();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null && contentType != null && contentType.toLowerCase().contains("json")) {
                return convertInputStreamToString(errorStream);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Читает поток целиком как текст UTF-8 и закрывает его.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(CHARSET);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Имя файла из пути: "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path without "/" is returned as is.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Кодирует строку для адреса (UTF-8, пробел - "+"); null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
