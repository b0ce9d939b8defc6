package it.pellelor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Decodes the whole body, with the request's character encoding or else the platform default,
 * through RequestInputStream, which replays the first part's bytes; so a character split at the end
 * of the first part decodes whole, and readLine, mark and reset see every character. firstPart
 * stays empty.
 */
class RequestReader extends BufferedReader {
	static final Logger logger = Logger.getLogger(RequestReader.class);

	String firstPart;
	int firstPartIndex = 0;
	
	public RequestReader(RequestInputStream requestInputStream, String characterEncoding) {
		super(new InputStreamReader(requestInputStream, characterEncoding != null ? Charset.forName(characterEncoding) : Charset.defaultCharset()));
		firstPart = "";
		logger.debug("RequestReader constructor - firstPart = " + firstPart);
	}
	
	public int read() throws IOException {
		if (firstPartIndex < firstPart.length()) {
			// Replays firstPart until it is used up, then reads from the wrapped stream.
			return firstPart.charAt(firstPartIndex ++);
		}
		return super.read();
	}
	
	public int read(char[] cbuf, int off, int len) throws IOException {
		int initialOff = off;
		int remainingFirstPart = ((firstPartIndex >= firstPart.length()) ? 0 : firstPart.length() - firstPartIndex);
		int fromFirstPart = len <= remainingFirstPart ? len : remainingFirstPart;
		int fromReader = len - fromFirstPart;
		int nc = 0;
		for (int i=0; i<fromFirstPart; i++) {
			cbuf[off ++] = firstPart.charAt(firstPartIndex ++);
			nc ++;
		}
		int ncr = super.read(cbuf, off, fromReader);
		// Same merge rule as RequestInputStream: characters taken from firstPart are counted even
		// if the reader is at end of stream.
		nc = (fromFirstPart == 0) ? ncr : (ncr > 0) ? (nc + ncr) : nc; 
		logger.debug("Reader read = " + ((nc >= 0) ? new String(cbuf, initialOff, nc) : "") + " - nc = " + nc);
		return nc;
	}
	
	public void mark(int readAheadLimit) throws IOException {
		super.mark(readAheadLimit);
	}
	
	public void reset() throws IOException {
		this.firstPartIndex = 0;
		super.reset();
	}
	
	public void close() throws IOException {
		super.close();
	}
	
}
