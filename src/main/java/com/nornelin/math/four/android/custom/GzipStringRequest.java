/*
 * Sends a Volley string request that asks for compressed responses and gunzips the body itself
 * before delivering it. parseNetworkResponse runs on a Volley worker thread. Its result goes to
 * the listener, or a ParseError goes to the error listener.
 */
package com.nornelin.math.four.android.custom;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GzipStringRequest extends StringRequest{
    private Map<String, String> params;
    private String url ;
    private int method ;

    public GzipStringRequest(int method, String url,Map<String, String> params, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
        this.url = url ;
        this.method = method ;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body = "" ;
        try{
            String line="";
            // The bytes in response.data must be gzip data. Anything else raises an IOException.
            GZIPInputStream gStream = new GZIPInputStream(
                    new ByteArrayInputStream(response.data));
            // The reader uses the platform default charset, not a charset taken from the response
            // headers.
            InputStreamReader reader = new InputStreamReader(gStream);
            BufferedReader in = new BufferedReader(reader);

            // readLine strips line terminators, so a body of "a\nb" comes out as "ab".
            while ((line=in.readLine()) != null) {
                body+=line;
            }
            reader.close();
            in.close();
            gStream.close();

        } catch (IOException e) {

            // Any IOException is returned through Response.error(new ParseError()) instead of a string.
            return Response.error(new ParseError());
        }

        // Cache headers are still parsed from the raw response, so Volley's caching follows the
        // server's headers.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() {
        // Accept-Encoding is the only header this request adds.
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Accept-Encoding", "gzip,deflate");

        return headerMap;
    }
}
