package net.briralia.vxn3;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DigestAuthorization object encapsulate the attributes and the methods needed to create MD5 Digest Authorization.
 */
public class DigestAuthorization {
  /**
   * Utilities used for HEX translation of digest.
   */
  private static final char[] hex_arr = {'0', '1', '2', '3', '4', '5', '6', '7',
                                         '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  /**
   * Renders a 16-byte MD5 digest as 32 lowercase hex characters; for example, byte 0xA5 becomes
   * "a5". Any other length yields null.
   */
  private String encodeDigIntoStr(byte[] dig) {
    if(dig.length != 16) return null;
    char[] digStr = new char[2*16];
    for(int i=0; i<16; i++) {
      int hi = (dig[i] & 0xf0) >> 4;
      digStr[i*2]=hex_arr[hi];
      int lo = (dig[i] & 0x0f);
      digStr[i*2+1]=hex_arr[lo];
    }
    return new String(digStr);
  }

  /**
   * HA1 = MD5(username:realm:password). For algorithm md5-sess in any case it becomes
   * MD5(HA1:nonce:cnonce), with HA1 in hex. algorithm must be non-null; createAuthorization passes
   * "" when the challenge has none.
   */
  private String calculateHA1(String algorithm, String username,
                              String realm, String password,
                              String nonce, String cnonce)
    throws UnsupportedEncodingException,
           NoSuchAlgorithmException
  {
    // Calculate MD5 digest of the 'ha1'.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    String enc_type = "ISO-8859-1";
    StringBuffer sb = new StringBuffer();
    sb.append(username);
    sb.append(':').append(realm);
    sb.append(':').append(password);
    byte[] dig = digest.digest(sb.toString().getBytes(enc_type));
    String ha1Str = encodeDigIntoStr(dig);
    if (m_log.isLoggable(Level.FINE)) {
      m_log.fine("DigestAuthorization.calculateHA1(): username:realm [" + username + ":" + realm + "]");
      m_log.fine("DigestAuthorization.calculateHA1(): ha1Str [" + ha1Str + "]");
    }
    if(algorithm.equalsIgnoreCase("md5-sess")) {
      // Calculate MD5 digest of the 'ha1' for 'md5-sess'.
      sb.setLength(0);
      // h(username:realm:password)
      sb.append(ha1Str);
      sb.append(':').append(nonce);
      sb.append(':').append(cnonce);
      dig = digest.digest(sb.toString().getBytes(enc_type));
      ha1Str = encodeDigIntoStr(dig);
      if (m_log.isLoggable(Level.FINE)) {
        m_log.fine("DigestAuthorization.calculateHA1(): "
                   + "h(username:realm:password):nonce:cnonce [" + sb.toString() + "]");
        m_log.fine("DigestAuthorization.calculateHA1(): ha1Str [" + ha1Str + "]");
      }
    }
    return ha1Str;
  }

  private String calculateResponse(String ha1Str,
                                   String nonce,
                                   String nonceCountStr,
                                   String cnonce,
                                   String qop,
                                   String method,
                                   String digestUri,
                                   String entityBody)
    throws UnsupportedEncodingException,
           NoSuchAlgorithmException
  {
    // Calculate MD5 digest of the 'ha2'.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    String enc_type = "ISO-8859-1";
    StringBuffer sb = new StringBuffer();
    sb.append(method);
    sb.append(':').append(digestUri);
    // With qop auth-int the MD5 of the entity body is appended to HA2. createAuthorization always
    // passes "", the body of a CONNECT or GET.
    if(qop.equalsIgnoreCase("auth-int")) {
      sb.append(':').append(encodeDigIntoStr(digest.digest(entityBody.getBytes(enc_type))));
    }
    byte[] dig = digest.digest(sb.toString().getBytes(enc_type));
    String ha2Str = encodeDigIntoStr(dig);
    if (m_log.isLoggable(Level.FINE)) {
      m_log.fine("DigestAuthorization.calculateResponse(): ha1:method:uri [" + sb.toString() + "]");
      m_log.fine("DigestAuthorization.calculateResponse(): ha2Str [" + ha2Str + "]");
    }
    // Calculate response.
    sb.setLength(0);
    sb.append(ha1Str);
    sb.append(':').append(nonce);
    // With qop present the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), otherwise
    // MD5(HA1:nonce:HA2). qop is the one value that createAuthorization chose.
    if(qop.length()>0) {
      sb.append(':').append(nonceCountStr);
      sb.append(':').append(cnonce);
      sb.append(':').append(qop);
    }
    sb.append(':').append(ha2Str);
    dig = digest.digest(sb.toString().getBytes(enc_type));
    String response = encodeDigIntoStr(dig);
    if (m_log.isLoggable(Level.FINE)) {
      m_log.fine("DigestAuthorization.calculateResponse(): ha1:nonce[:nc:cnonce:qop]:ha2 [" + sb.toString() + "]");
      m_log.fine("DigestAuthorization.calculateResponse(): response [" + response + "]");
    }

    return response;
  }

  public void processChallenge(String challenge) throws VXNException {
    // Each new challenge resets the nonce count to 1 and discards the previous parameters, even
    // when parsing then fails.
    m_nonceCount = 1;
    try {
      m_chlgMap.clear();
      String prefix = "Digest";
      // The prefix check is case-sensitive.
      if(!challenge.startsWith(prefix)) {
        throw new VXNException(
            "Digest challenge does not starts from word 'Digest'.");
      }
      challenge = challenge.substring(prefix.length());
      // Replace all HTAB and CRLF with SPACE.
      challenge = challenge.replaceAll("[ \t\r\n]+", " ");
      // Process attributes.
      int chlgLength = challenge.length();
      if(chlgLength == 0) {
        throw new VXNException(
            "No digest-challenge values in the digest challenge.");
      }
      int startIndex=0;
      final int commaChar = ',';
      do {
        // Get attribute.
        int newIndex = challenge.indexOf('=', startIndex);
        if(-1 == newIndex || startIndex == newIndex) {
          throw new VXNException("Wrong syntax of the digest challenge.");
        }
        String attribute = challenge.substring(startIndex,
                                               newIndex).trim();
        if(attribute.length() == 0) {
          throw new VXNException("Wrong syntax of the digest challenge.");
        }
        startIndex = newIndex + 1;
        // Skip WS(s).
        if(startIndex >= chlgLength) {
          throw new VXNException("Wrong syntax of the digest challenge.");
        }
        String value = "";
        char ch = challenge.charAt(startIndex);
        for(; startIndex < chlgLength && ch == ' ';
            startIndex++, ch = challenge.charAt(startIndex));
        // Get value.
        if(startIndex >= chlgLength) {
          throw new VXNException("Wrong syntax of the digest challenge.");
        }
        if(ch == '\"') {
          int endIndex = challenge.indexOf('\"', startIndex+1);
          // The closing quote is the first one not directly preceded by a backslash.
          while(endIndex != -1
                && challenge.charAt(endIndex-1) == '\\'){
            endIndex = challenge.indexOf('\"', endIndex+1);
          }
          if(-1 == endIndex) {
            throw new VXNException("Wrong syntax of the digest challenge.");
          }
          // Process escaping.
          String raw_value = challenge.substring(startIndex+1, endIndex);
          StringBuffer sb = new StringBuffer();
          final char esc_char = '\\';
          boolean b_esc = false;
          // Example: a\"b\\c inside quotes yields a"b\c.
          for(int i=0; i<raw_value.length(); i++) {
            ch = raw_value.charAt(i);
            if(ch == esc_char) {
              // A backslash escapes the next character; an escaped
              // backslash is kept.
              if(b_esc) {
                // Then this is a valid char and we just add it to SB.
                sb.append(ch);
                b_esc = false;
              } else {
                // First esc-char drop it and wait for the next char.
                b_esc = true;
              }
            } else {
              sb.append(ch);
              b_esc = false;
            }
          }
          value = sb.toString();
          // Find comma.
          newIndex = challenge.indexOf(commaChar, endIndex+1);
          if(-1 == newIndex) {
            // Comma is not found skip to the end.
            startIndex = chlgLength;
          } else {
            // Comma is found skip it and check consequent value.
            startIndex = newIndex + 1;
          }
        } else {
          int endIndex = challenge.indexOf(commaChar, startIndex+1);
          if(-1 == endIndex) {
            value = challenge.substring(startIndex).trim();
            // Skip to the end.
            startIndex = chlgLength;
          } else {
            value = challenge.substring(startIndex,endIndex).trim();
            // Skip comma.
            startIndex = endIndex + 1;
          }
        }
        // Add pair to the map.
        m_chlgMap.put(attribute, value);
        // Stop at the end of the challenge.
        if(startIndex >= chlgLength) {
          return;
        }
        // Skip spaces before the next attribute.
        ch = challenge.charAt(startIndex);
        for(; startIndex < chlgLength && ch == ' ';
            startIndex++, ch = challenge.charAt(startIndex));
        if(startIndex >= chlgLength) {
          return;
        }
      } while(startIndex < chlgLength);

    } catch(Throwable th) {
      throw new VXNException("wrapped exception", th);
    }
  }

  public String createAuthorization(
      String username,
      String password,
      String digestUri,
      String method
  ) throws VXNException,
           UnsupportedEncodingException,
           NoSuchAlgorithmException
  {
    // Calculate the mandatory/known parameters.
    // Calculate MD5 digest.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    String enc_type = "ISO-8859-1";

    String realm = getChallengeParam("realm");
    String nonce = getChallengeParam("nonce");
    String qop = getChallengeParam("qop");
    String algorithm = getChallengeParam("algorithm");
    String opaque = getChallengeParam("opaque");

    // Calculate cnonce.
    String cnonce = Long.toString(System.currentTimeMillis());
    byte[] dig = digest.digest(cnonce.getBytes(enc_type));
    cnonce = encodeDigIntoStr(dig);

    String nonceCntStr = null;
    if(qop == null)
      qop = "";
    // A challenge may offer several qop values: take "auth" where offered, else the first.
    String[] qopOptions = qop.split(",");
    qop = qopOptions[0].trim();
    for(int i=0; i<qopOptions.length; i++) {
      if(qopOptions[i].trim().equalsIgnoreCase("auth")) {
        qop = "auth";
      }
    }
    if(algorithm == null)
      algorithm = "";
    if(opaque == null)
      opaque = "";


    if(qop.length()>0) {
      // nc is m_nonceCount as eight lowercase hex digits; for example, 26 becomes 0000001a.
      String cnt = Integer.toString(m_nonceCount, 16);
      // Pad nonce count with zero-s to 8 hex digits.
      StringBuffer sb = new StringBuffer();
      for(int i=cnt.length(); i<8; i++) {
        sb.append('0');
      }
      sb.append(cnt);
      nonceCntStr = sb.toString();
    }

    // Calculate 'response' parameter.
    StringBuffer authorization = new StringBuffer();
    authorization.append("Digest");
    authorization.append(" username=\"").append(username).append("\"");
    // realm and nonce are required. qop, algorithm and opaque default to "" and are then left out
    // of the header.
    if(realm == null) {
      throw new VXNException("No 'realm' in digest challenge (or "
                             + "no challenge was processed)!");
    }
    authorization.append(", realm=\"").append(realm).append("\"");
    if(nonce == null) {
      throw new VXNException("No 'nonce' in digest challenge (or no challenge"
                             + " was processed)!");
    }
    authorization.append(", nonce=\"").append(nonce).append("\"");
    authorization.append(", uri=\"").append(digestUri).append("\"");

    String ha1Str = calculateHA1(algorithm, username, realm, password,
                                 nonce, cnonce);

    String response = calculateResponse(ha1Str, nonce, nonceCntStr,
                                        cnonce, qop, method, digestUri, "");
    authorization.append(", response=\"").append(response).append("\"");

    if(algorithm.length()>0) {
      authorization.append(", algorithm=\"").append(algorithm).append("\"");
    }
    if(opaque.length()>0) {
      authorization.append(", opaque=\"").append(opaque).append("\"");
    }
    if(qop.length()>0) {
      authorization.append(", qop=\"").append(qop).append("\"");
      authorization.append(", cnonce=\"").append(cnonce).append("\"");
      // nc is sent unquoted, as RFC 2617 specifies.
      authorization.append(", nc=").append(nonceCntStr);
    }

    // Incremented only after a header is fully built, so a failed call does not use up a count.
    // processChallenge resets it.
    m_nonceCount ++;
    return authorization.toString();
  }

  public String createAuthorization(
      String challenge,
      String username,
      String password,
      String digestUri,
      String method)
    throws VXNException,
           UnsupportedEncodingException,
           NoSuchAlgorithmException {
    // Parsing resets the count, so a header built here always carries nc 00000001.
    processChallenge(challenge);
    return createAuthorization(username, password, digestUri, method);
  }

  /**
   * @return Returns the challenge parameter string for the \"name\".
   */
  public String getChallengeParam(String name) {
    return (String)m_chlgMap.get(name);
  }

  /**
   * The map of the digest-challenge parameters name=value.
   */
  Map m_chlgMap = new HashMap();

  /**
   * Nonce count.
   */
  int m_nonceCount = 1;

  /**
   * The logger of this package.
   */
  private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
