/*
 * Sends the app's HTTP requests and wraps the POST path in Blowfish: caller text is padded with
 * spaces to a multiple of 8 bytes, encrypted, posted as raw bytes by httpPost, and the reply bytes
 * are decrypted back into UTF-8 text. GET replies are fetched by httpGet and decrypted the same
 * way. doHttpRequest picks between the two by the request's method and turns the text into a typed
 * response, while doRequest and doRequest2 return the raw text. All three catch every exception
 * and return null. The static user_url pattern must be set before doRequest runs;
 * UserHttpApi.getInstance sets it.
 */
package com.torralia.viewer.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpApi {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HttpApi instance;

    private static final String GET_METHOD = "GET";

    private static final String POST_METHOD = "POST";
    /**
     * MessageFormat pattern whose {0} slot doRequest fills with the action name; it stays null
     * until a subclass assigns it.
     */
    public static String user_url;

    public static HttpApi getInstance() {
        if (instance == null) {
            instance = new HttpApi();
        }
        return instance;
    }

    /**
     * Uses the Apache client with 300000 ms (five minutes) as both the connect and the read
     * timeout, and returns the body as text through BasicResponseHandler, which throws for status
     * codes of 300 and above.
     */
    protected String sendHttpGet(String url) throws ClientProtocolException, IOException {
        // 实例化HTTP方法
        HttpGet httpGet = new HttpGet(url);
        // Create and initialize HTTP parameters
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 300000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for
        // waiting for data.
        int timeoutSocket = 300000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            return httpClient.execute(httpGet, responseHandler);
        } finally {
            // Each call builds its own client, so shutting its connection manager down in finally
            // releases the connections even when execute throws.
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Fetches by GET and decrypts the full reply length into a buffer of the same size; a null
     * from httpGet, meaning a status other than 200, is passed through as null.
     */
    protected String sendhttpGetAndEncrypt(String usersystemurl) throws Exception 
    {
    	Blowfish cipher = new Blowfish();
    	cipher.setKey("YOUR_BLOWFISH_KEY");
    	
    	byte[] response_byte = httpGet(usersystemurl);    
    	if (response_byte == null)
    		return null;
    	byte[] dec_out = new byte[response_byte.length];
        cipher.decrypt(response_byte, 0, dec_out, 0, response_byte.length);
        
          
        String response = new String(dec_out, "utf-8");		
        return response;
    }
    
    protected String sendhttpAndEncrypt(String content, String usersystemurl) throws Exception 
    {
    	Blowfish cipher = new Blowfish();
        cipher.setKey("YOUR_BLOWFISH_KEY");
        
        // pad the content with spaces to a multiple of the 8-byte cipher block
        int lens = content.getBytes("utf-8").length;
        int len8 = 0;
        // Padding adds ASCII spaces, each one UTF-8 byte, so the byte length becomes exactly len8:
        // 13 bytes give (13+7)/8*8 = 16, so three spaces are added; 16 bytes stay at 16, and empty
        // content gives 0.
        if ( (lens %8) != 0)
        { 
        	len8 = ((lens+7)/8)*8; 
        	for(int ii=lens; ii< len8; ii++)
        	{
        		content += " ";	
        	}
        }
        else 
        {   
        	len8 = lens; 
        }
                
        // Re-encoding after padding yields exactly len8 bytes, the count that encrypt is told to
        // process.
        byte[] enc_in = content.getBytes("utf-8");
        byte[] enc_out = new byte[len8];        	
        cipher.encrypt(enc_in, 0, enc_out, 0, len8 ); 

        // enc_out is len8 bytes long and len8 is also passed as the write length, so the fixed
        // streaming length set in httpPost matches the bytes written.
        byte[] response_byte = httpPost(usersystemurl, enc_out, len8);
        if (response_byte == null)
            return null;
        
        byte[] dec_out = new byte[response_byte.length];
        cipher.decrypt(response_byte, 0, dec_out, 0, response_byte.length);
         
        String response = new String(dec_out, "utf-8");		
        return response;
    }
    
    
    /**
     * Posts the first len bytes of postContent with 20-second connect and read timeouts, and
     * returns the whole reply body, or null for any status other than 200.
     */
    protected  byte[] httpPost(String targetURL, byte[] postContent, int len)
    			throws SocketTimeoutException, ConnectTimeoutException, MalformedURLException, IOException
    {        		
        URL url = new URL(targetURL);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod(POST_METHOD);

        conn.setRequestProperty("Content-Type", "application/json");
        conn.setUseCaches(false);
        conn.setConnectTimeout(1000 * 20);
        conn.setReadTimeout(1000 * 20);
        conn.setRequestProperty("User-Agent", "AvsViewer/1.3.0 Android");
        // The declared body size is postContent.length, so callers pass len equal to that length,
        // as sendhttpAndEncrypt does.
        conn.setFixedLengthStreamingMode( postContent.length );
        conn.setRequestProperty("Content-Length", String.valueOf(postContent.length));

        conn.setRequestProperty("Connection", "close");
        // write json
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(postContent, 0, len);
        out.flush(); 
        out.close(); 
        
        // receive response code
        int code = conn.getResponseCode();
        Log.i("HttpApi", "status code : " + code);
        // Every status other than 200, including other 2xx codes, gives null rather than an
        // exception.
        if (code != 200){
            return null; 
        }    

        // receive response body
        InputStream is = conn.getInputStream();     
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*4];
        int n = 0;
        // Reads in 4 KB chunks until read returns -1 at end of stream, collecting the whole body
        // in memory.
        while (-1 != (n = is.read(buffer))) {
            output.write(buffer, 0, n);
        }
        byte[] ret = output.toByteArray();
        output.close();
        is.close();
        
        return ret;
    }
    
    /**
     * HTTP GET, return byte array
     */
    protected byte[] httpGet(String targetURL)
    			throws SocketTimeoutException, ConnectTimeoutException, MalformedURLException, IOException
    {      
        // Works like httpPost without a body: same timeouts and User-Agent, and null for any
        // status other than 200.
        URL url = new URL(targetURL);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod(GET_METHOD);
       
        conn.setUseCaches(false);
        conn.setConnectTimeout(1000 * 20);
        conn.setReadTimeout(1000 * 20);
        conn.setRequestProperty("User-Agent", "AvsViewer/1.3.0 Android");

        // receive response code
        int code = conn.getResponseCode();
        Log.i("HttpApi", "status code : " + code);
       
        if (code != 200){
            return null;
        }

        // receive response body
        InputStream is = conn.getInputStream();     
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*4];
        int n = 0;
        while (-1 != (n = is.read(buffer))) {
            output.write(buffer, 0, n);
        }
        byte[] ret = output.toByteArray();
        output.close();
        is.close();
        
        return ret;
    } 
    
    /**
     * Copies count bytes starting at begin into a new array; if begin + count runs past the end of
     * src, an ArrayIndexOutOfBoundsException is raised.
     */
    protected byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i = begin; i < begin + count; i++)
            bs[i - begin] = src[i];
        return bs;
    }
    
    
    /**
     * Dispatches only when requestMethod exactly equals GET or POST; any other method, a null
     * request or any exception gives null. responseClazz needs an accessible no-argument
     * constructor for newInstance, and the decrypted text goes to that new instance's deSerialize
     * together with the class.
     */
    public <T extends HttpResponse> T doHttpRequest(HttpRequest req, Class<T> responseClazz) {
        if(req == null)
            return null;
        
        try {
        	String respText = null;
            if(GET_METHOD.equals(req.requestMethod())) {
            	respText = sendhttpGetAndEncrypt(req.requestUrl());    
            	return responseClazz.newInstance().deSerialize(respText, responseClazz);
            	
            } else if(POST_METHOD.equals(req.requestMethod())) {
            	respText = sendhttpAndEncrypt(req.requestBody(), req.requestUrl()); 
            	// On the POST path, a null or empty reply returns null before deserializing.
            	if(TextUtils.isEmpty(respText))
                    return null;
            	return responseClazz.newInstance().deSerialize(respText, responseClazz);

            } else {
                return null;
            }
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    protected  String doRequest(String content, String action)
    {   	
    	try
    	{
    		// The action replaces {0} in user_url: with a pattern ending in {0} and the action
    		// login, the URL ends in login.
    		return sendhttpAndEncrypt(content, MessageFormat.format(user_url, action));    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;    		
    	}
    }
    
    protected String doRequest2( String content, String url)
    {
    	try
    	{
    		// Takes a complete URL instead of an action, for endpoints outside the user_url
    		// pattern.
    		return sendhttpAndEncrypt(content, url);   
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}    	
    }
    
}
