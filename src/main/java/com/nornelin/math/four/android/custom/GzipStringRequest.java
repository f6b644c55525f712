package com.nornelin.math.four.android.custom;

import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.a.g;
import com.a.a.a.l;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GzipStringRequest extends l{
    private Map<String, String> headers;
    private String url ;
    private int method ;

    public GzipStringRequest(int method, String url,Map<String, String> headers, p.b<String> listener,
                             p.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.headers = headers;
        this.url = url ;
        this.method = method ;
    }

    @Override
    protected p<String> a(k response) {
        String string = "" ;
        try{
            String line="";
            // The bytes in response.b must be gzip data. Anything else raises an IOException.
            GZIPInputStream gStream = new GZIPInputStream(
                    new ByteArrayInputStream(response.b));
            // No charset is given, so the platform default is used.
            InputStreamReader reader = new InputStreamReader(gStream);
            BufferedReader in = new BufferedReader(reader);

            while ((line=in.readLine()) != null) {
                // readLine drops the line breaks, so lines are joined with nothing between them.
                string+=line;
            }
            reader.close();
            in.close();
            gStream.close();

        } catch (IOException e) {

            // Any IOException is returned through p.a(new m()) instead of a string.
            return p.a(new m());
        }

        return p.a(string, g.a(response));
    }

    @Override
    public Map<String, String> g() {
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // The returned map always holds only this one entry.
        headerMap.put("Accept-Encoding", "gzip,deflate");

        return headerMap;
    }
}
