/*
 * Decrypts MIME Base64 text that was RSA-encrypted with PKCS#1 padding, using a private key built
 * once in the static initializer from the embedded PKCS#8 bytes. There are two entry points. The
 * static decrypt shares one class-wide cipher and decoder under the class lock. The instance
 * decryption uses a cipher owned by each object under that object's lock. Both pass their cipher
 * to the private decrypt, which re-initialises it with the shared key on every call. Any failure
 * is rethrown as an unchecked exception through newRuntimeException.
 */
package it.pellelor.servlet.decrypt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

import java.util.Base64;

public class Decryptor {
	static final Logger     logger            = Logger.getLogger(Decryptor.class);
	// PKCS#8-encoded RSA private key
	private static final byte privateKeyBytes[]  = new byte[]{   
		(byte)0x00 /* PRIVATE_KEY_PLACEHOLDER */
	};
	/**
	 * Assigned only in the static block and read by every decryption, whichever cipher is used.
	 */
	private static PrivateKey privateKey ;
	private static Cipher     staticCipher;
	private static Base64.Decoder staticBase64Decoder = Base64.getMimeDecoder();
	private Cipher     instanceCipher;
	private Base64.Decoder instanceBase64Decoder = Base64.getMimeDecoder();
	
	static{
		try{
            // The provider is loaded by reflection, so the class compiles and runs without
            // BouncyCastle on newer runtimes.
            if (System.getProperty("java.version").startsWith("1.3") ||
                System.getProperty("java.version").startsWith("1.4")){ 
                //For JRE 1.3 and 1.4 register the BouncyCastle provider
                Class clazz = (Class)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Security.addProvider((Provider)clazz.newInstance());
            }		
            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privateKeyBytes);  
            KeyFactory kf = KeyFactory.getInstance("RSA");  
            privateKey = kf.generatePrivate(ks);
            staticCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		}catch(Exception ex){
			logger.error("Exception initializing static Decryptor ...",ex);
			// Throwing from a static initializer makes class loading fail, so no Decryptor method
			// can be used afterwards.
			throw newRuntimeException(ex);
		}
	}
	
    /**
     * Turns any throwable into an unchecked exception so that no caller needs a throws clause; on
     * 1.3 the cause survives only as message text.
     */
    static RuntimeException newRuntimeException(Throwable t){
		RuntimeException rte = null;
	    if (System.getProperty("java.version").startsWith("1.3")){
	    	//No exception chaining on 1.3: append the stack trace to the message
	    	StringWriter sw = new StringWriter();
	    	t.printStackTrace(new PrintWriter(sw));
	    	rte = new RuntimeException((t.getMessage()!=null?t.getMessage():"")+sw.toString());
	    }
	    else rte = new RuntimeException(t);
	    return rte;
    }
    
    /**
     * Each instance gets its own cipher, so instances do not contend with each other or with the
     * static cipher's class lock.
     */
    public Decryptor(){
		try{
			this.instanceCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		}catch(Exception ex){
			logger.error("Exception initializing Decryptor instance ...",ex);
			throw newRuntimeException(ex);
		}    	
    }
    
    /**
     * Locks on the class because staticCipher and staticBase64Decoder are shared by every caller,
     * and a Cipher keeps state between init and doFinal.
     */
    public static synchronized String decrypt(String text){
    	return decrypt(text, staticCipher, staticBase64Decoder);
    }

    /**
     * Locks only this instance, so two Decryptor objects can decrypt at the same time.
     */
    public synchronized String decryption(String text){
    	return decrypt(text, this.instanceCipher, this.instanceBase64Decoder);    	
    }
    
    private static String decrypt(String text, Cipher cipher, Base64.Decoder base64Decoder){
		try
		{
	        byte[] encrypted = base64Decoder.decode(text);
	        // Re-initialising on each call resets the cipher, so state left by an earlier failed
	        // doFinal does not carry over.
	        cipher.init(Cipher.DECRYPT_MODE, privateKey);
	        byte[] output = cipher.doFinal(encrypted);
	        // The plaintext bytes are decoded with the platform default charset.
	        return new String(output);
		}catch(Exception ex){
			logger.error("Exception decrypting ...",ex);
			throw newRuntimeException(ex);
		}    	
    }
}
