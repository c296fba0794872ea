/*
 * A Volley GET request that decodes the response body as JSON into a class given by the caller,
 * using the shared Jackson ObjectMapper from JacksonManager. Volley calls parseNetworkResponse off
 * the main thread. When decoding fails, the result is a ParseError that goes to the error
 * listener. A decoded model goes to the response listener through deliverResponse, together with
 * cache data taken from the response headers.
 */
package com.tellaza.lassu.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.tellaza.lassu.manager.JacksonManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GetRequest<T> extends Request<T> {

    /**
     * Target class handed to Jackson; the body must map onto it or the request fails with a
     * ParseError.
     */
    private final Class<T> mResponseType;

    private final JacksonManager mJacksonManager;

    private final Response.Listener<T> mResponseListener;

    public GetRequest(String url, Class<T> responseType, Response.Listener<T> responseListener,
                      Response.ErrorListener listener) {
        super(Method.GET, url, listener);
        mResponseType = responseType;
        mResponseListener = responseListener;
        mJacksonManager = JacksonManager.getInstance();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The charset comes from the Content-Type header. JSON without one is UTF-8.
            String stringResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T model = mJacksonManager.getObjectMapper().readValue(stringResponse, mResponseType);
            // parseCacheHeaders turns the response headers into a cache entry, so Volley can store
            // and reuse the result according to those headers.
            result = Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonMappingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            result = Response.error(new ParseError(e));
        }


        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        mResponseListener.onResponse(response);
    }
}
