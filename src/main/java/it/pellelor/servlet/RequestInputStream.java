/*
 * Serves a byte array ahead of the wrapped request stream, so bytes already taken from the request
 * are read again before the rest of the body; inputStreamRead records whether the wrapped stream
 * was touched.
 */
package it.pellelor.servlet;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

class RequestInputStream extends ServletInputStream {
	
	byte[] firstPartBytes;
	ServletInputStream inputStream;
	int firstPartIndex;
	boolean inputStreamRead = false;
		
	public RequestInputStream(byte[] firstPartBytes, ServletInputStream inputStream) {
		this.firstPartBytes = firstPartBytes;
		this.inputStream = inputStream;
	}
			
	public int read() throws IOException {
		if (firstPartIndex < firstPartBytes.length) {
			return firstPartBytes[firstPartIndex++] & 0xFF;
		}
		int retValue = inputStream.read();
		inputStreamRead = true;
		return retValue;
	}
	
	public int read(byte[] buf, int off, int len) throws IOException {
		// Example: 10 buffered bytes with 7 consumed and len 5 gives 3 bytes from the array and 2
		// requested from the stream. The result is 5, or 3 if the stream returns -1. With no
		// buffered bytes left, the stream's result, including -1, is returned as is.
		int remainingFirstPart = ((firstPartIndex >= firstPartBytes.length) ? 0 : firstPartBytes.length - firstPartIndex);
		int fromFirstPart = len <= remainingFirstPart ? len : remainingFirstPart;
		int fromReader = len - fromFirstPart;
		int nc = 0;
		for (int i=0; i<fromFirstPart; i++) {
			buf[off ++] = firstPartBytes[firstPartIndex ++];
			nc ++;
		}
		int ncr = inputStream.read(buf, off, fromReader);
		inputStreamRead = inputStreamRead || (fromReader > 0);
		nc = (fromFirstPart == 0) ? ncr : (ncr > 0) ? (nc + ncr) : nc; 
		return nc;
	}
	
	public int readLine(byte[] b, int off, int len) throws IOException {
		throw new RuntimeException("method readLine not implemented yet");
	}

	public boolean isFinished() {
		return firstPartIndex >= firstPartBytes.length && inputStream.isFinished();
	}

	public boolean isReady() {
		return firstPartIndex < firstPartBytes.length || inputStream.isReady();
	}

	public void setReadListener(ReadListener readListener) {
		inputStream.setReadListener(readListener);
	}
	
}
