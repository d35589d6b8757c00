/*
 * Base class for the web DAOs, giving them two HTTP helpers. One sends a GET to a full URL and
 * reports only whether the server answered 200. The other GETs a path on a fixed host and hands
 * the body stream to a Parser. Both consume any response entity they obtained in a finally block,
 * so the connection is released on success, failure or exception. retrieveAndParse turns every
 * failure into a null return, while post rethrows failures as unchecked exceptions.
 */
package com.teltator.skepticalscience.dao.web;

import android.util.Log;

import com.teltator.skepticalscience.parser.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;

public class WebDaoSupport {

	private static final String REPORT = "report";

	/**
	 * Used only by post; retrieveAndParse creates its own client on each call.
	 */
	private final HttpClient httpClient;

	private static final String RETRIEVE_AND_PARSE = "retrieveAndParse";

	public WebDaoSupport() {
		httpClient = new DefaultHttpClient();
	}

	/**
	 * Takes a complete URL and sends it as an HTTP GET. Returns true only for status 200, so other
	 * 2xx codes count as failure. Any exception, including network errors, is wrapped in a
	 * RuntimeException.
	 */
	public final boolean post(String url) {
		Log.d("POST", "URL: " + url);
		HttpGet get = new HttpGet(url);

        HttpResponse httpResponse;
        HttpEntity httpEntity = null;
        
        try {
            // Execute the HTTP GET request
            httpResponse = httpClient.execute(get);

            httpEntity = httpResponse.getEntity();

            int status = httpResponse.getStatusLine().getStatusCode();
            
            if (status == HttpStatus.SC_OK) {
            	return true;
            }
            else {
            	return false;
            }
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        finally {

        	// The entity is set only after execute returns, so it is null here when the request
        	// itself threw.
        	if (httpEntity != null) {
        		try {
        			httpEntity.consumeContent();
            	}
    	        catch (IOException e) {
    	        	Log.w(REPORT, "Could not close http entity");
    	        }
            }

        }

	}

	/**
	 * Takes a path relative to the fixed host and returns whatever the parser produces for a 2xx
	 * response. It returns null for any other status, an empty stream (EOFException) or any other
	 * exception, including one thrown by the parser. Callers cannot tell these failures apart from
	 * a parser that itself returns null.
	 */
	public final <T> ArrayList<T> retrieveAndParse(String url, Parser<T> parser) {

        Log.d(RETRIEVE_AND_PARSE, "Getting argument " + url);

		HttpEntity httpEntity = null;

		try {

			// This local client shadows the httpClient field, so each call opens a new client.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet("http://www.climate-myths.example" + url);


			HttpResponse httpResponse = httpClient.execute(request);
	        int statusCode = httpResponse.getStatusLine().getStatusCode();
	        // Taken for every status, so finally consumes it and the connection is released.
	        httpEntity = httpResponse.getEntity();
	        
	        // Check the status code of the response (anything in the 200 range is considered successful)
	        if (statusCode >= 200 && statusCode < 300) {
	            // Get the data from the response
	            InputStream serverIn = httpEntity.getContent();
	            // Let the parser do its job
	            ArrayList<T> entry = parser.parse(new InputSource(serverIn));
	            // Close the stream
	            serverIn.close();
	            
	            return entry;
	        }
	        else {
        		// Non-2xx statuses fall through to the null return after the finally block runs.
        		Log.e(RETRIEVE_AND_PARSE, "Bad response from server, code: " + statusCode);
	        }
	        
		}
		catch (EOFException eofEx) {
    		Log.w(RETRIEVE_AND_PARSE, "No response from end point " + url);
		}
		catch (Exception ex) {
    		Log.e(RETRIEVE_AND_PARSE, "An error occurred calling end point " + url, ex);
		}
		finally {

			if (httpEntity != null) {
				try {
					httpEntity.consumeContent();
				}
				catch (Exception ex) {
					Log.w(RETRIEVE_AND_PARSE, "Could not close http entity");
				}
			}
		
		} // End try

        return null;

    } // End retrieveAndParse
	
}
