/*
 * Sends form-encoded POSTs and plain GETs with Apache HttpClient and returns the response body as
 * text. The base address comes from the service.host system property, with a built-in default.
 * addStatistic posts to statistic.php, while the account calls build their pairs and post to
 * main.php through the one-argument postRequest. Network or protocol failures return null, but a
 * failed body read returns an empty string, so callers can see two different failure values.
 */
package com.elvotix.free;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class HTTPClient
{
	private static String serviceHost() { return System.getProperty("service.host", "https://www.service-host.example/app"); }

	/**
	 * Reads 4096-byte chunks, then decodes the whole body with the default charset. Any read error returns "",
	 * which looks the same as an empty body.
	 */
	private static String slurp (InputStream in) {
	    try{
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] b = new byte[4096];
	        for (int n; (n = in.read(b)) != -1;) {
	            out.write(b, 0, n);
	        }
	        return out.toString();
	    }
	    catch(Exception ex){
	        return "";
	    }
	}
	/**
	 * Builds the base from serviceHost() on each call, so a changed property applies to the next
	 * request.
	 */
	private String postRequest(List<NameValuePair> nameValuePairs)
	{
		return postRequest(serviceHost() + "/main.php", nameValuePairs);
	}
	/**
	 * Creates a new DefaultHttpClient for each call. The pairs are sent as a URL-encoded form
	 * body, and any exception from encoding, connecting or reading the entity is printed and gives
	 * null.
	 */
	private String postRequest(String url, List<NameValuePair> nameValuePairs)
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			return slurp(response.getEntity().getContent());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * GET counterpart that takes a full URL, with the same null result on failure and the same
	 * slurp decoding.
	 */
	public String getRequest(String url)
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try
		{
			HttpResponse response = httpclient.execute(httpget);
			return slurp(response.getEntity().getContent());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Statistics go to a separate script with a fixed code of 19 alongside the caller's data.
	 */
	public String addStatistic(String data)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("code", "19"));
		nameValuePairs.add(new BasicNameValuePair("data", data));
		return postRequest(serviceHost() + "/statistic.php", nameValuePairs);
	}
	/**
	 * act selects the operation: 1 here, 3 in updatePassword, 2 in sendPassword. All three post to
	 * serviceHost() + "/main.php".
	 */
	public String addUser(String dev_id, String mail, String pass)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("act", "1"));
		nameValuePairs.add(new BasicNameValuePair("did", dev_id));
		nameValuePairs.add(new BasicNameValuePair("mail", mail));
		nameValuePairs.add(new BasicNameValuePair("pass", pass));
		return postRequest(nameValuePairs);
	}
	/**
	 * Sends an empty mail field together with the new password.
	 */
	public String updatePassword(String dev_id, String pass)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("act", "3"));
		nameValuePairs.add(new BasicNameValuePair("did", dev_id));
		nameValuePairs.add(new BasicNameValuePair("mail", ""));
		nameValuePairs.add(new BasicNameValuePair("pass", pass));
		return postRequest(nameValuePairs);
	}
	/**
	 * The fourth pair is app_name rather than a password.
	 */
	public String sendPassword(String dev_id, String mail)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("act", "2"));
		nameValuePairs.add(new BasicNameValuePair("did", dev_id));
		nameValuePairs.add(new BasicNameValuePair("mail", mail));
		nameValuePairs.add(new BasicNameValuePair("app_name", "pv"));
		return postRequest(nameValuePairs);
	}

}
