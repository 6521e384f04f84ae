// Stand-in for xUtils 2's RequestParams: the form fields of a request, sent as a UTF-8
// application/x-www-form-urlencoded body.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    private static final String CHARSET = "UTF-8";

    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

    /** Adds a form field; a null value is left out. */
    public void addBodyParameter(String name, String value) {
        if (name != null && value != null) {
            bodyParams.add(new BasicNameValuePair(name, value));
        }
    }

    public String getCharset() {
        return CHARSET;
    }

    /** A new form entity of the fields added so far. */
    public HttpEntity getEntity() {
        try {
            return new UrlEncodedFormEntity(bodyParams, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
