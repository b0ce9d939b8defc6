/*
 * Wraps an HTTP request and reads the start of its body in advance, so the body can be inspected
 * before the servlet reads it. The inspection decides whether it is JSON and pulls simple
 * name="value" or "name":"value" pairs from it, inflating it first when the Compressed header is
 * "true". The buffered bytes and the original stream are handed to RequestInputStream, and
 * getInputStream and getReader rewind its first-part index so the servlet reads the body from the
 * beginning.
 */
package it.pellelor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.zip.Inflater;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class WrappedHttpServletRequest extends HttpServletRequestWrapper {

    static final Logger logger = Logger.getLogger( WrappedHttpServletRequest.class );
	
    /**
     * At most 10240 bytes, trimmed to the number actually read.
     */
    byte[] firstPartBytes;
        
    ServletInputStream originalIs;
    
    RequestReader reader;
    RequestInputStream inputStream;
    
	public WrappedHttpServletRequest(HttpServletRequest request) {
		super(request);
	   try {
		   originalIs = request.getInputStream();
			
		   int ncTot = 0, nc = 0, contentLength;
		   contentLength = request.getContentLength();
		   logger.debug("ContentLength: "+contentLength);
		   // A content length of 300 gives a 300-byte buffer; an unknown length (-1) or 50000
		   // gives 10240.
		   firstPartBytes = new byte[ (contentLength > 0) && (contentLength < 10240) ? contentLength : 10240 ];
		   while ((nc >= 0) && (ncTot < firstPartBytes.length)) {
			   // A read of -1 ends the loop; a zero-length read adds nothing and the loop reads
			   // again.
			   ncTot += (nc = originalIs.read(firstPartBytes, ncTot, firstPartBytes.length - ncTot)) > 0 ? nc : 0;
		   }
		   
		   // An empty body is rejected, so every wrapped request holds at least one first-part
		   // byte.
		   if (ncTot == 0) {
			   throw new RuntimeException("Request No Data");
		   } else if (ncTot < firstPartBytes.length) {
			   byte[] newFirstPartBytes = new byte[ncTot];
			   System.arraycopy(firstPartBytes, 0, newFirstPartBytes, 0, ncTot);
			   firstPartBytes = newFirstPartBytes;
		   }
		   
		   inputStream = new RequestInputStream(firstPartBytes, originalIs);
		   
		} catch (IOException e) {			
			throw new RuntimeException("Excption extracting first part request", e);
		}
	}

	public ServletInputStream getInputStream() {
		
		// Once inputStreamRead is set on the shared stream, neither the stream nor the reader can
		// be obtained again.
		if (inputStream.inputStreamRead) throw new IllegalStateException("request input stream has already been read");

		logger.debug("getInputStream - reset first part index");
		inputStream.firstPartIndex = 0;
		return inputStream;
	}

	public BufferedReader getReader() {
		
		if (inputStream.inputStreamRead) throw new IllegalStateException("request input stream has already been read");
		
		// A single reader is built lazily, from the start of the body, and reused; its firstPart is
		// empty, so later calls return it as it stands.
		if (reader == null) {
			inputStream.firstPartIndex = 0;
			reader = new RequestReader(inputStream, getCharacterEncoding());
		} else {
			logger.debug("getReader - reset first part index");
			reader.firstPartIndex=0;
		}
		
		return reader;
	}

	public boolean isJson() {
		
		String firstPart = null;

	    // The first part is taken as zlib-wrapped deflate data, as Inflater's default constructor
	    // expects. inflate decodes what the truncated input allows, up to 10240 bytes.
	    if("true".equals(getHeader("Compressed"))) {

			Inflater decompresser = new Inflater();
			
			decompresser.setInput(firstPartBytes);
			
			byte[] uncompressed = new byte[10240];

			try {

			    int length = decompresser.inflate(uncompressed);

	            firstPart = new String(uncompressed, 0, length);
				
			} catch (Exception e) {
				throw new RuntimeException("Exception decompressing request first part");
			} finally {
				decompresser.end();
			}
	    } else {
	    	firstPart = new String(firstPartBytes);
	    }
	    
	    // Leading whitespace is not skipped; bytes are decoded with the platform default charset.
	    return firstPart.startsWith("{");		
	}

	public String getFirstPartAttributeValue(String attributeName) {
		
		return getFirstPartAttributeValue(attributeName, 1);
	}
	
	public String getFirstPartAttributeValue(String attributeName, int occurrence) {
		
		String firstPart = null;

	    if("true".equals(getHeader("Compressed"))) {

			Inflater decompresser = new Inflater();
			
			decompresser.setInput(firstPartBytes);
			
			byte[] uncompressed = new byte[10240];
			int length;

			try {

			    length = decompresser.inflate(uncompressed);

	            firstPart = new String(uncompressed, 0, length);
				
			} catch (Exception e) {
				throw new RuntimeException("Exception decompressing request first part");
			} finally {
				decompresser.end();
			}
	    } else {
	    	firstPart = new String(firstPartBytes);
	    }
	    
	    // Drops the XML declaration up to, but not including, its closing ">".
	    if (firstPart.startsWith("<?xml ")) {
	    	firstPart = firstPart.substring(firstPart.indexOf(">"));
	    }
		
		// looks for attributes in the form name="value"
		int index = 0, endIndex;
		// Each search starts just past the previous match, so occurrence n returns the n-th match,
		// or null if there are fewer; a match must follow whitespace, so a longer name ending in
		// attributeName is skipped. Values beyond the buffered first part are not found.
		for (int i=0; i<occurrence; i++) {
			do index = firstPart.indexOf(attributeName+"=\"", index+1);
			while (index > 0 && !Character.isWhitespace(firstPart.charAt(index-1)));
			if (index < 0) return null;	// attribute not found
		}
		// For `<req id="42">` and "id", the match is at 5, so the value starts at 5+2+2=9; the
		// next quote is at 11, giving "42".
		index += attributeName.length() + 2;
		endIndex = firstPart.indexOf("\"", index);
		if (endIndex < 0) return null;	// attribute value termination not found
		
		return firstPart.substring(index, endIndex);
	}

	public String getFirstPartAttributeValueJson(String attributeName) {
		
		return getFirstPartAttributeValueJson(attributeName, 1);
	}
	
	public String getFirstPartAttributeValueJson(String attributeName, int occurrence) {
		
		String firstPart = null;
		
	    if("true".equals(getHeader("Compressed"))) {

			Inflater decompresser = new Inflater();
			
			decompresser.setInput(firstPartBytes);
			
			byte[] uncompressed = new byte[10240];
			int length;

			try {

			    length = decompresser.inflate(uncompressed);

	            firstPart = new String(uncompressed, 0, length);
				
			} catch (Exception e) {
				throw new RuntimeException("Exception decompressing json request first part");
			} finally {
				decompresser.end();
			}
	    } else {
	    	firstPart = new String(firstPartBytes);
	    }
	    
	    if (firstPart.startsWith("<?xml ")) {
	    	firstPart = firstPart.substring(firstPart.indexOf(">"));
	    }
		
		// looks for attributes in the form "name":"value"
		int index = 0, endIndex;
		for (int i=0; i<occurrence; i++) {
			// Matches only string values written without spaces around the colon.
			index = firstPart.indexOf("\""+attributeName+"\":\"", index+1);
			if (index < 0) return null;	// attribute not found
		}
		// Skips two quotes, the colon and the opening quote: for `{"id":"42"}` the match is at 1,
		// the value starts at 7 and ends at the quote at 9, giving "42".
		index += attributeName.length() + 4;
		endIndex = firstPart.indexOf("\"", index);
		if (endIndex < 0) return null;	// attribute value termination not found
		
		return firstPart.substring(index, endIndex);
	}
	
}
