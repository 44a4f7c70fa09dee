// Stand-in for android-async-http 2.x (com.loopj.android.http.impl.RequestParams): string
// parameters, sent as a query string or a url-encoded form, and files, which make the body a
// multipart/form-data one.
package com.loopj.android.http.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

	/**
	 * The encoding is fixed here. The library's params can change it with setContentEncoding.
	 */
	private static final String ENCODING = "UTF-8";

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, MultipartEntity.FilePart> fileParams = new LinkedHashMap<String, MultipartEntity.FilePart>();

	public RequestParams() {
	}

	public synchronized void put(String key, String value) {
		if (key != null && value != null)
			urlParams.put(key, value);
	}

	public synchronized void put(String key, File file, String contentType) throws FileNotFoundException {
		if (file == null || !file.isFile())
			throw new FileNotFoundException(String.valueOf(file));
		if (key != null)
			fileParams.put(key, new MultipartEntity.FilePart(file, contentType));
	}

	/** The string parameters url-encoded, e.g. "a=1&b=x+y"; files are left out. */
	public synchronized String getParamString() {
		return URLEncodedUtils.format(getParamsList(), ENCODING);
	}

	/**
	 * The body for a request that carries these parameters: multipart/form-data when a file is
	 * present, else application/x-www-form-urlencoded.
	 */
	public synchronized HttpEntity getEntity() {
		if (fileParams.isEmpty())
			return createFormEntity();
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> entry : urlParams.entrySet())
			entity.addPart(entry.getKey(), entry.getValue());
		for (Map.Entry<String, MultipartEntity.FilePart> entry : fileParams.entrySet())
			entity.addPart(entry.getKey(), entry.getValue());
		return entity;
	}

	private HttpEntity createFormEntity() {
		try {
			return new UrlEncodedFormEntity(getParamsList(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // every JVM has UTF-8
		}
	}

	private List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet())
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		return list;
	}
}
