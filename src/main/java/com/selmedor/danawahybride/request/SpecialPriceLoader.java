package com.selmedor.danawahybride.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Requests to the shop's server for the special-price widget, all through one Volley queue.
 * Listeners are called on the main thread.
 */
public class SpecialPriceLoader {

    private static final String SPECIAL_PRICE_PATH = "/api/widget/specialPrice";

    private static SpecialPriceLoader instance;

    private RequestQueue requestQueue;

    public static synchronized SpecialPriceLoader getInstance() {
        if (instance == null) {
            instance = new SpecialPriceLoader();
        }
        return instance;
    }

    private synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // What Volley.newRequestQueue builds on current Android, made here because that method
            // also links the old Apache HTTP stack, which current Android no longer has.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /** GETs the special-price list JSON. */
    public void requestSpecialPrice(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The shop's server address; a run on this machine sets it to a stand-in.
        String url = System.getProperty("shop.server.url", "http://m.shop.example") + SPECIAL_PRICE_PATH;
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // JSON is UTF-8 unless the server says otherwise (Volley's own default is
                // ISO-8859-1, which would garble the won sign).
                try {
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new VolleyError(e));
                }
            }
        };
        getRequestQueue(context).add(request);
    }

    /** Downloads a thumbnail as a Bitmap of its full size. */
    public void requestSpecialPriceThumbnail(Context context, String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        getRequestQueue(context).add(new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener));
    }

    /** Downloads a thumbnail and saves its bytes as dirPath/fileName, answering that File. */
    public void requestSpecialPriceThumbnailFileWrite(Context context, String url, final String dirPath, final String fileName,
                                                      final Response.Listener<File> listener, Response.ErrorListener errorListener) {
        Request<File> request = new Request<File>(Request.Method.GET, url, errorListener) {
            @Override
            protected Response<File> parseNetworkResponse(NetworkResponse response) {
                File file = new File(dirPath, fileName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.data);
                } catch (IOException e) {
                    return Response.error(new VolleyError(e));
                }
                return Response.success(file, null);
            }

            @Override
            protected void deliverResponse(File file) {
                listener.onResponse(file);
            }
        };
        // The saved file is the copy kept; Volley's cache would only hold the bytes twice.
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }
}
