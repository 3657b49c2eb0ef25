/*
 * Static helpers that read values from a Retrofit Response: the "result" header, the whole body as
 * text, and the first name=value pair of a Set-Cookie header. The two header lookups walk the
 * header list in order and return the first match, or null when nothing matches. The methods share
 * no state and can be called in any order.
 */
package com.torravo.jpcf.goldkitchen.utils;

import com.torravo.framework.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class ResponseUtils {

    /**
     * 헤더의 result 값을 반환, 없으면 null.
     */
    public static String getHeaderResult(Response response) {
        for (Header h : response.getHeaders()) {
            // The name match is exact and case-sensitive, so a header named "Result" is not found;
            // headers with a null name are skipped.
            if (h.getName() != null && h.getName().equals("result")) {
                return h.getValue();
            }
        }
        return null;
    }

    /**
     * body 내용을 줄 단위로 읽어 문자열로 반환.
     */
    public static String getBodyResult(Response response) {
        TypedInput body = response.getBody();
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        BufferedReader reader = null;
        try {
            // The bytes are decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets the platform separator, so a body "a\nb"
                // comes back as "a", separator, "b", separator.
                out.append(line).append(newLine);
            }
            System.out.println(out);
        } catch(IOException e) {
            // On a read error, whatever text was read before the failure is still returned.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try { reader.close(); } catch(IOException e) {}
            }
        }
        return out.toString();
    }

    /**
     * Set-Cookie 헤더에서 첫 번째 쿠키(name=value)만 반환.
     */
    public static String getHeaderCookie(Response response) {
        for (Header h : response.getHeaders()) {
            if (h.getName() != null && h.getName().equals("Set-Cookie")) {
                String session = h.getValue();
                // A blank Set-Cookie value is skipped and the search continues with later headers.
                if(StringUtils.isNotBlank(session)) {
                    // For "SID=abc; Path=/" this returns "SID=abc".
                    return session.split(";")[0];
                }
            }
        }
        return null;
    }

}
