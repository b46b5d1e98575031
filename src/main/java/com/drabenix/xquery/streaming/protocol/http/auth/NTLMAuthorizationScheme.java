package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.io.Base64Decoder;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.NTLMCredentials;
import com.drabenix.xquery.streaming.protocol.http.ConnectParameters;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;

/**
 * <code>NTLMAuthorizationScheme</code> implements authorization of client
 * through native NTLM protocol in HTTP streaming system.
 */
public class NTLMAuthorizationScheme extends AuthorizationScheme
{
  // one and only
  private static final NTLMAuthorizationScheme INSTANCE;

  /**
   * Runs before the DES key factory block below so that lookup can use this optional provider, which
   * gives the MD4 that the JDK lacks; any failure is printed and ignored.
   */
  static
  {
    try
    {
      Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
    }
    catch (Throwable th)
    {
      // optional provider
      th.printStackTrace();
    }
    INSTANCE = new NTLMAuthorizationScheme();
  }

  // NTLMSSP signature
  private static final byte[] NTLMSSP = new byte[] { (byte)'N', (byte)'T', (byte)'L', (byte)'M', (byte)'S', (byte)'S',
      (byte)'P', 0 };

  // type 1 message type
  private static final byte[] TYPE_1 = new byte[] { 1, 0, 0, 0 };

  // type 3 message type
  private static final byte[] TYPE_3 = new byte[] { 3, 0, 0, 0 };

  // LM hash plaintext constant
  private static final byte[] MAGIC = new byte[] {(byte)'K',(byte)'G',(byte)'S',(byte)'!',(byte)'@',(byte)'#',(byte)'$',(byte)'%'};

  /**
   * This is null when DES is unavailable; confirmAvailable checks the same algorithms.
   */
  private static final SecretKeyFactory KEY_FACTORY;
  
  static
  {
    SecretKeyFactory skf = null;
    try
    {
      skf = SecretKeyFactory.getInstance("DES");
    }
    catch (NoSuchAlgorithmException ex) 
    {
    }    
    KEY_FACTORY = skf;
  }

  /**
   * Private constructor.
   */
  private NTLMAuthorizationScheme()
  {
  }

  /**
   * Returns capability to do authorization. NTLM is not supported when underlying
   * system lacks DES algorithm or MD4 hash digest.
   * 
   * @return <code>true</code> if scheme is available.
   */
  public boolean confirmAvailable()
  {
    // All three lookups must succeed; any missing algorithm makes the scheme unavailable.
    boolean result;
    try
    {
      Cipher.getInstance("DES");
      MessageDigest.getInstance("MD4");
      SecretKeyFactory.getInstance("DES");
      result = true;
    }
    catch (NoSuchAlgorithmException ex)
    {
      ex.printStackTrace();
      result = false;
    }
    catch (NoSuchPaddingException ex)
    {
      result = false;
    }
    return result;
  }

  /**
   * Returns name of scheme (NTLM in this case).
   * 
   * @return name of scheme.
   */
  public String getName()
  {
  	return "NTLM";
  }
  
  /**
   * Uses server authorization header for negotiating authorization header
   * in subsequent request. If reference does not start with NTLM,
   * false is returned and it is not handled.
   * 
   * @param context context to use.
   * @param info connection info must provide credentials.
   * @param reference original header to respond to.
   * @param pw output writer.
   * 
   * @return <code>true</code> if response was done, false otherwise.
   * 
   * @throws IOException writer exception.
   * @throws TLException Java failure.
   */
  public boolean authorize(final QueryRuntime context, final ConnectParameters info, 
    final CharArrayReference reference, final PrintWriter pw) throws IOException, TLException
  {
    boolean result = false;
    // Only headers starting with NTLM, in any case, are handled; otherwise false is returned and
    // nothing is written.
    if (Strings.startsWithIgnoreCase(reference, getName()))
    {
			Credentials credentials = (Credentials)context.getExternalObject("credentials");
			if (credentials == null)
			{
				credentials = new Credentials();
			}
			{
				NTLMCredentials ntlm = (NTLMCredentials)credentials.get(info.getHost(), NTLMCredentials.class);
				// A stored credential fits when it has no source identity or its identity equals
				// the current one.
				boolean isValidCredential =
					(ntlm != null) &&
					!((ntlm.getSourceIdentify() != null) &&
					  !WebAuthManager.getCurrentSourceIdentify(context).equals(ntlm.getSourceIdentify()));
				if ((ntlm == null) || !isValidCredential)
				{
					// Otherwise credentials are associated afresh for this host.
					ntlm = (NTLMCredentials)info.associateCredentials(context, credentials).get(
						info.getHost(), NTLMCredentials.class);
				}
				if (ntlm != null)
				{
					if (!isValidCredential)
					{
						// A freshly associated credential is accepted only when its source
						// identity equals the current one.
						isValidCredential =
							WebAuthManager.getCurrentSourceIdentify(context).equals(ntlm.getSourceIdentify());
					}
					if (isValidCredential)
					{
						final int refLength = reference.length();
						final CharArrayReference refDomain = new CharString(ntlm.getHostDomainName());
						final CharArrayReference refName = new CharString(ntlm.getHostName());
						// Both lengths are counted in characters.
						final int hostDomainLength = Strings.lengthOf(refDomain);
						final int hostNameLength = Strings.lengthOf(refName);
              
						// The whole message is built in this one 1024-byte buffer: the header, the
						// names and, in type 3, both 24-byte responses.
						final byte[] b = new byte[1024];
						final NativeWriter nw = NativeWriter.getInstance(true);
						final ByteArraySequence bas = new ByteArraySequence();
						// A header shorter than 6 characters, such as a bare "NTLM", starts the
						// exchange with a type 1 message. A longer one carries a Base64 type 2
						// challenge after "NTLM ".
						if (refLength < 6)
						{
							// type 1 message
							int pos = 0;
              
							// The type 1 header is 32 bytes: 8 signature, 4 type, 2 flags, 2
							// reserved, 8 for the domain field, 6 for the host field and 2
							// reserved.
							System.arraycopy(NTLMSSP, 0, b, pos, NTLMSSP.length); pos += NTLMSSP.length;	
							System.arraycopy(TYPE_1,  0, b, pos, TYPE_1.length); pos += TYPE_1.length;
							
							// flags
							nw.implWriteShort((short)0xB203, b, pos); pos += 2;
							
							// reserved
							b[pos++] = 0;
							b[pos++] = 0;
							
							// domain length
							nw.implWriteShort((short)hostDomainLength, b, pos); pos += 2;
							nw.implWriteShort((short)hostDomainLength, b, pos); pos += 2;

							// domain offset (bytes from start of entire response)
							final int hostDomainOffset = 32 + hostNameLength;
							// The host name sits right after the 32-byte header and the domain
							// after it; a 6-character host puts the domain at 38.
							nw.implWriteShort((short)hostDomainOffset, b, pos); pos += 2;
							
							// reserved
							b[pos++] = 0;
							b[pos++] = 0;
							
							// host name length
							nw.implWriteShort((short)hostNameLength, b, pos); pos += 2;
							nw.implWriteShort((short)hostNameLength, b, pos); pos += 2;
							
							// host name offset
							nw.implWriteShort((short)32, b, pos); pos += 2;
							
							// reserved
							b[pos++] = 0;
							b[pos++] = 0;
							
							// The host comes before the domain, one byte per character, to match
							// the offsets above.
							pos = writeASCII(refName,   b, pos, false);
							pos = writeASCII(refDomain, b, pos, false);
							
							pw.print("Authorization: NTLM ");
							bas.retarget(b, 0, pos);
							Base64Encoder.encode(pw, bas);
							pw.print("\r\n");
              
							result = true;
						}
						else
						{
							CharArrayReference ref = CharArrayReference.NULL_REFERENCE;
							ByteArrayReference challenge;
							final int challengeOffset = 24;
							// decodes type 2 message
							try
							{
								// Skips the 5 characters of "NTLM " before decoding.
								challenge = Base64Decoder.decode(reference.getSubSequence(5, refLength));
							}
							finally
							{
								ref.release();
							}

							final CharArrayReference refDomainUTF = new CharString(ntlm.getUserDomainName());
							final CharArrayReference refNameUTF = new CharString(ntlm.getUsername());
							final int domainLength = refDomainUTF.length();
							int pos;
            
							// server nonce
							final byte[] challengeBytes = (challenge != null) ? challenge.getArray() : null;
							// The 8-byte nonce lies at offset 24 of the challenge, so at least 32
							// bytes are required.
							if ((challengeBytes == null) || (challengeBytes.length < challengeOffset + 8))
							{
								Log log = context.getSystemLog();
								if (log.isLoggingEnabledForError())
								{
									log.error("Challenge received in NTLM authorization exchange is too short.", null);
								}
								return false;
							}
							byte[] nonce = new byte[8];
							System.arraycopy(challengeBytes, challengeOffset, nonce, 0, 8);
            
							// Type 3 strings are sent two bytes per character, so each length
							// doubles; the host name is also sent in this form, uppercased.
							final int smbNamePacked   = hostNameLength * 2;
							final int userDomainPacked = domainLength * 2;
							final int userNamePacked  = Strings.lengthOf(refNameUTF) * 2;

							final int lmResponseLength = 24;
							final int ntResponseLength = 24;
            
							// data follows the 64 byte type 3 header
							final int userDomainOffset = challengeOffset + 40;
							// userDomainOffset is 24 + 40 = 64. Example: a domain of 2, a user of
							// 3 and a host of 2 characters give user 68, host 74, LM 78, NT 102
							// and session key 126.
							final int authUserOffset   = userDomainOffset + userDomainPacked;
							final int hostOffset       = authUserOffset   + userNamePacked;
							final int lmResponseOffset = hostOffset       + smbNamePacked;
							final int ntResponseOffset = lmResponseOffset + lmResponseLength;
							final int sessionKeyOffset = ntResponseOffset + ntResponseLength;
            
							pos = 0;
              
							// Type 3 layout: 12 bytes of signature and type, then 8-byte LM, NT,
							// domain and user fields and a 6-byte host field.
							System.arraycopy(NTLMSSP, 0, b, pos, NTLMSSP.length); pos += NTLMSSP.length;	
							System.arraycopy(TYPE_3,  0, b, pos, TYPE_3.length); pos += TYPE_3.length;
              
							// LM response length 
							nw.implWriteShort((short)lmResponseLength, b, pos); pos += 2;
							nw.implWriteShort((short)lmResponseLength, b, pos); pos += 2;
              
							// LM response offset
							nw.implWriteShort((short)lmResponseOffset, b, pos); pos += 2;
              
							b[pos++] = 0;
							b[pos++] = 0;
							
							// NT response length
							nw.implWriteShort((short)ntResponseLength, b, pos); pos += 2;
							nw.implWriteShort((short)ntResponseLength, b, pos); pos += 2;
              
							// NT response offset
							nw.implWriteShort((short)ntResponseOffset, b, pos); pos += 2;
              
							b[pos++] = 0;
							b[pos++] = 0;
              
							// user domain name
							nw.implWriteShort((short)userDomainPacked, b, pos); pos += 2;
							nw.implWriteShort((short)userDomainPacked, b, pos); pos += 2;
							nw.implWriteShort((short)userDomainOffset, b, pos); pos += 2;
              
							b[pos++] = 0;
							b[pos++] = 0;
              
							// user name
							nw.implWriteShort((short)userNamePacked, b, pos); pos += 2;
							nw.implWriteShort((short)userNamePacked, b, pos); pos += 2;
							nw.implWriteShort((short)authUserOffset, b, pos); pos += 2;
              
							b[pos++] = 0;
							b[pos++] = 0;

							// machine/host name
							nw.implWriteShort((short)smbNamePacked, b, pos); pos += 2;
							nw.implWriteShort((short)smbNamePacked, b, pos); pos += 2;
							nw.implWriteShort((short)hostOffset, b, pos); pos += 2;
              
							// Six zero bytes follow the host offset; with the 2-byte session key
							// offset and 6 flag bytes, the header ends at 64.
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
              
							// session key offset (end of message)
							nw.implWriteShort((short)sessionKeyOffset, b, pos); pos += 2;
              
							// flags
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;
							b[pos++] = 0;

							// Same order as the offsets computed above: domain uppercased, user
							// name as given, host name uppercased.
							pos = writeUpperCase(refDomainUTF, b, pos, false);
							pos = write(refNameUTF, b, pos, false);
							pos = writeUpperCase(refName, b, pos, false);

							try
							{
								// Appends the LM response and then the NT response, 24 bytes each,
								// after the strings.
								pos = makeHashes(nonce, ntlm.getPassword(), b, pos);
								result = true;
							}
							catch (InvalidKeySpecException ex)
							{
								// On this path result stays false, so no Authorization header is
								// printed.
								Log log = context.getSystemLog();
								if (log.isLoggingEnabledForError())
								{
									log.error("Nonce generated in NTLM authorization exchange invalid - " +
										challenge.toString("ASCII") + ".", ex);
								}
							}
							
							if (result)
							{
								pw.print("Authorization: NTLM ");
								bas.retarget(b, 0, pos);
								Base64Encoder.encode(pw, bas);
								pw.print("\r\n");
							}
						}
					}
				}
			}
		}
  	return result;
  }
  
  /**
	 * Specifies whether NTLM keeps connection alive. True by definition of scheme.
	 * 
	 * @return value true
	 */
	public boolean keepAlive()
	{
		// NTLM authenticates the connection, so it must stay open between the type 1 and type 3
		// requests.
		return true;
	}

	/**
   * Returns the singleton instance of the scheme.
   * 
   * @return unique instance.
   */
  public static NTLMAuthorizationScheme getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * Writes the string into byte array, two bytes per character (low byte first).
   * 
   * @param chars string to be written.
   * @param b byte array initiated.
   * @param pos current position in array (start position).
   * @param mustEndWithZero add 2 zero bytes at end of string.
   * 
   * @return new position after the string was written.
   */
  private static int write(final CharSequence chars, final byte[] b, int pos, final boolean mustEndWithZero)
  {
  	// b must have 2 bytes per character free, plus 2 if zero-terminated; 'A' becomes 0x41, 0x00.
  	final int len = Strings.lengthOf(chars);     
  	for(int k = 0; k < len; k++)
  	{
  		final char c = chars.charAt(k);
  		b[pos++] = (byte)(c & 0xff);
  		b[pos++] = (byte)((c >> 8) & 0xff);
  	}   
  	if (mustEndWithZero)
  	{
  		b[pos++] = 0;
  		b[pos++] = 0;
  	}
  	return pos;
  }
  
	/**
   * Writes the string into byte array, two bytes per character (low byte first).
   * In difference to <code>write</code> character is upper-cased when being written.
   * 
   * @param chars string to be written.
   * @param b byte array initiated.
   * @param pos current position in array (start position).
   * @param mustEndWithZero add 2 zero bytes at end of string.
   * 
   * @return new position after the string was written.
   */
  private static int writeUpperCase(final CharSequence chars, final byte[] b, int pos, 
    final boolean mustEndWithZero)
  {
  	final int len = Strings.lengthOf(chars);     
  	for(int k = 0; k < len; k++)
  	{
  		// Each character is uppercased before it is split into two bytes.
  		final char c = CharacterClasses.toUpperCase(chars.charAt(k));
  		b[pos++] = (byte)(c & 0xff);
  		b[pos++] = (byte)((c >> 8) & 0xff);
  	}   
  	if (mustEndWithZero)
  	{
  		b[pos++] = 0;
  		b[pos++] = 0;
  	}
  	return pos;
  }
    
  /**
   * Writes the ASCII string into byte array, one byte per character (low byte only).
   * 
   * @param chars string to be written.
   * @param b byte array initiated.
   * @param pos current position in array (start position).
   * @param mustEndWithZero add 1 zero byte at end of string.
   * 
   * @return new position after the string was written.
   */
  private static int writeASCII(final CharSequence chars, final byte[] b, int pos, final boolean mustEndWithZero)
  {
  	final int len = Strings.lengthOf(chars);     
  	for(int k = 0; k < len; k++)
  	{
  		final char c = chars.charAt(k);
  		// Only the low byte is kept; a character above 0xFF loses its high byte.
  		b[pos++] = (byte)(c & 0xff);
  	}   
  	if (mustEndWithZero)
  	{
  		b[pos++] = 0;
  	}
  	return pos;
  }
  
	/**
	 * Computes LM and NT responses from the password and the nonce received
	 * from protocol and writes them (24 bytes each) into the buffer.
	 * 
	 * @param nonce 8 bytes received from protocol.
	 * @param password plain-text password, case-sensitive.
	 * @param b buffer to receive the responses.
	 * @param offset start offset to use.
	 * 
	 * @return new offset in the buffer.
	 * 
	 * @throws InvalidKeySpecException invalid nonce.
	 */
	private static int makeHashes(final byte[] nonce, final String password, final byte[] b, int offset) 
    throws InvalidKeySpecException
	{
		final int maxlen = 14;
		// The LM part uses at most 14 characters; shorter passwords are zero padded.
		final int numToCrypt = Math.min(maxlen, password.length());
		
		DESKeySpec   keySpec;
    SecretKey          key;
    
		Cipher des        = null;
    MessageDigest md4 = null;
    
		try 
		{
    // ECB without padding, so each doFinal encrypts exactly one 8-byte block.
    des   = Cipher.getInstance("DES/ECB/noPadding");
		md4   = MessageDigest.getInstance("MD4");
		} 
		catch (NoSuchPaddingException px)
		{
			assert false: "Present by contract, never actually thrown.";
		}		
		catch (NoSuchAlgorithmException ay)
		{
			assert false: "DES required - code is unreachable by contract of scheme assertion.";
		}
    
		int i = 0;
    
		// upper case pw, padded with zeros to 14 bytes
		byte[] passwordBytes = new byte[maxlen];
		// getBytes uses the platform default charset.
		byte[] pwUpper = password.toUpperCase().getBytes();
    
		for (i = 0; i < numToCrypt; i++)
		{
			passwordBytes[i] = pwUpper[i];
		}
		for (; i < maxlen; i++)
		{
			passwordBytes[i] = (byte)0x00;
		}
    
		// 21 bytes make up three 7-byte DES keys for encrypt.
		byte[] LMPW = new byte[21]; // last 5 bytes are zeros
		byte[] NTPassword = new byte[24]; // 16 byte hash followed by zeros
    
		// hash source
		final byte[] magic = MAGIC;
		
		// LM hash output
    final byte[] lmHash = new byte[16];
			
		byte[] fKey1;
		// Each 7-byte half of the 14-byte password keys a DES encryption of MAGIC; the two 8-byte
		// results form the 16-byte LM hash.
		try
		{
			// Lanman hash
			fKey1    = setupKey(passwordBytes, 0);
      keySpec  = new DESKeySpec(fKey1);
			key      = KEY_FACTORY.generateSecret(keySpec);
      des.init(Cipher.ENCRYPT_MODE, key);
			des.doFinal(magic, 0, 8, lmHash, 0);
      
			fKey1 = setupKey(passwordBytes, 7);
      keySpec  = new DESKeySpec(fKey1);
			key      = KEY_FACTORY.generateSecret(keySpec);
			des.init(Cipher.ENCRYPT_MODE, key);
			des.doFinal(magic, 0, 8, lmHash, 8);
      
			System.arraycopy(lmHash, 0, LMPW, 0, 16);
		}
		catch (InvalidKeyException px)
		{
			assert false: "Invalid key spec.";
		}
		catch (IllegalBlockSizeException px)
		{
			assert false: "Invalid block size for DES encryption";
		}
    catch (BadPaddingException px)
    {
      assert false: "Data not paded correctly for DES encryption";
    }
    catch (ShortBufferException px)
    {
      assert false: "Short buffer exception";
    }      
 
		// password as two bytes per character (low byte first) for NT hash: all of it, as only the LM
		// hash stops at 14 characters
    final byte[] unicodePassword = new byte[2 * password.length()];
		// Two bytes per character, low byte first, as input to MD4.
		for (i = 0; i < password.length(); i++)
		{
			unicodePassword[2*i]     = (byte)password.charAt(i);
			unicodePassword[2*i + 1] = (byte)((password.charAt(i) >>> 8) & 0xFF );
		}
    
		// MD4 yields 16 bytes, the NT hash.
		System.arraycopy(md4.digest(unicodePassword), 0, NTPassword, 0, 16);
    
		// Bytes 16 to 20 are the zero padding that encrypt reads as part of its third key.
		for (i = 16; i < 21; i++)
		{
			LMPW[i]       = 0;
			NTPassword[i] = 0; 
		}
    
		// The LM response comes first, then the NT response, matching the offsets in the type 3
		// header.
		encrypt(des, nonce, LMPW, b, offset);
		offset = offset + 24;
		encrypt(des, nonce, NTPassword, b, offset);
		offset = offset + 24;
		
		return offset;
	}

	/**
	 * Encrypts the nonce with three DES keys derived from the 21 byte hashed
	 * password and stores the 24 byte result into buffer at given offset.
	 * 
	 * @param des DES encoder.
	 * @param nonce 8 bytes received from protocol.
	 * @param password hashed password bytes (21 bytes used).
	 * @param b buffer to receive the response.
	 * @param offset zero-based offset in b buffer where the response will be stored.
	 * 
	 * @throws InvalidKeySpecException invalid nonce.
	 */
	private static void encrypt(final Cipher des, final byte[] nonce, final byte[] password, 
    final byte[] b, final int offset) throws InvalidKeySpecException
	{
		// Keys from bytes 0-6, 7-13 and 14-20 each encrypt the same 8-byte nonce; the three blocks
		// make the 24-byte response.
		byte[] temp = new byte[24];
    
		byte[] fKey1; 
    DESKeySpec keySpec;
    SecretKey key;
    
		try
		{      
			fKey1= setupKey(password, 0);
      keySpec  = new DESKeySpec(fKey1); 
			key = KEY_FACTORY.generateSecret(keySpec);
			des.init(Cipher.ENCRYPT_MODE, key);
			des.doFinal(nonce, 0, 8, temp, 0);

			fKey1 = setupKey(password, 7);
      keySpec  = new DESKeySpec(fKey1);
			key = KEY_FACTORY.generateSecret(keySpec);
			des.init(Cipher.ENCRYPT_MODE, key);
			des.doFinal(nonce, 0, 8, temp, 8);

			fKey1 = setupKey(password, 14);
      keySpec  = new DESKeySpec(fKey1);
			key = KEY_FACTORY.generateSecret(keySpec);
			des.init(Cipher.ENCRYPT_MODE, key);
			des.doFinal(nonce, 0, 8, temp, 16);
      
			// b must have 24 bytes free from offset.
			System.arraycopy(temp, 0, b, offset, 24);
		}
		catch (InvalidKeyException ex)
		{
			assert false: "By definition the nonce is just 8 raw bytes, so it cannot be invalid.";
		}
		catch (ShortBufferException py)
		{
			assert false: "The algorithm is designed to exactly model the buffer sizes.";
		}
		catch (InvalidKeySpecException px)
		{
			assert false: "Invalid key spec.";
		}
		catch (IllegalBlockSizeException px)
		{
			assert false: "Invalid block size for DES encryption";
		}
    catch (BadPaddingException px)
    {
      assert false: "Data not paded correctly for DES encryption";
    }
	}
  
	/**
	 * Sets up 8 byte DES key from 7 bytes of key material. Each 7 bit group is
	 * placed in the upper bits of a key byte, the lowest (parity) bit is left zero.
	 * 
	 * @param key8to56 key material.
	 * @param offset offset where the key is in key material.
	 * 
	 * @return 8 bytes ready to use as DES key.
	 */
	private static byte[] setupKey(final byte[] key8to56, final int offset)
	{
		// Spreads 56 bits over 8 bytes, 7 bits each, then shifts each byte left so bit 0 is zero.
		// Seven 0xFF bytes give eight 0xFE bytes.
		final byte[] key = new byte[8];
		final int[] in = new int[7]; // unsigned byte values
		
		// Needs 7 bytes from offset; offsets 0, 7 and 14 of a 21-byte array stay in range.
		for (int i = 0; i < 7; i++)
		{
			in[i] = unsignedByteToInt(key8to56[offset + i]);
		}
		
		key[0] = (byte) (in[0] >>> 01);
		key[1] = (byte) (((in[0] & 0x01) << 6) | (in[1] >>> 02));
		key[2] = (byte) (((in[1] & 0x03) << 5) | (in[2] >>> 03));
		key[3] = (byte) (((in[2] & 0x07) << 4) | (in[3] >>> 04));
		key[4] = (byte) (((in[3] & 0x0F) << 3) | (in[4] >>> 05));
		key[5] = (byte) (((in[4] & 0x1F) << 2) | (in[5] >>> 06));
		key[6] = (byte) (((in[5] & 0x3F) << 1) | (in[6] >>> 07));
		key[7] = (byte) (in[6] & 0x7F);
    
		for (int i = 0;i < 8;i++)
		{
			// Masked first so a negative byte shifts as a value from 0 to 255.
			key[i] = (byte) (unsignedByteToInt(key[i]) << 1);
		}
    
		return key;
	}
  
  /**
   * Returns unsigned integer representation of byte value.
   * 
   * @param b byte value.
   * @return unsigned byte value.
   */
   protected static int unsignedByteToInt(byte b)
   {
       // (byte)0x80 gives 128 rather than -128.
       return b & 0xFF;
   }  
}
