package net.briralia.vxn3;

import java.io.ByteArrayOutputStream;

/**
 * A dependency-less base64 encoder/decoder.
 */
public class Base64 {
  /**
   * the base64 characters (index gives the character corresponding to binary 6-bits)
   */
  private static final String B64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Decodes a valid base64-encoded string and returns the byte[] that it represents, or null if any problem
   * occurs during decoding.
   */
  public static byte[] decode(String s) {
    // state is the position, 1 to 4, within the current four-character group; val collects the
    // three bytes that group decodes to.
    int b = 0, bits = 0, state = 1;
    byte[] val = new byte[3];
    byte[] ret = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());

    int i = 0;

    for(i = 0;i < s.length();i++) {
      char c = s.charAt(i);
      if(Character.isWhitespace(c)) continue;

      if(c >= 'A' && c <= 'Z') b = (byte)(c - 'A');
      else if(c >= 'a' && c <= 'z') b = (byte)(c - 'a'+'Z'-'A'+1);
      else if(c >= '0' && c <= '9') b = (byte)(c - '0'+'Z'-'A'+'z'-'a'+2);
      else if(c == '+') b = (byte)('Z'-'A'+'z'-'a'+'9'-'0'+3);
      else if(c == '/') b = (byte)('Z'-'A'+'z'-'a'+'9'-'0'+4);
      else if(c == '=') break;
      else return null;

      if(state == 1) val[0] = (byte)(b<<2);
      else if(state == 2){
        val[0] |= (byte)(b>>>4);
        val[1] = (byte)((b&0x0f)<<4);
      }
      else if(state == 3){
        val[1] |= (byte)(b>>>2);
        val[2] = (byte)((b&0x03)<<6);
      }
      else if(state == 4){
        val[2] |= (byte)b;
        baos.write(val, 0, val.length);
      }
      state = state >= 4? 1 : state+1;
    }

    // Padding rule: '=' after two characters (state 3) must be "==" with nothing between the two
    // signs and yields one byte; '=' after three characters (state 4) yields two bytes. Any other
    // stop, or input ending mid-group, returns null. Example: "TWE=" gives "Ma".
    if(i < s.length()) {
      if(state == 3){
        baos.write(val, 0, 1);
        if(s.charAt(i) == '=' && i+1 < s.length() && s.charAt(i+1) == '=') ret = baos.toByteArray();
      }
      else if(state == 4){
        baos.write(val, 0, 2);
        if(s.charAt(i) == '=') ret = baos.toByteArray();
      }
    }
    else if(state == 1) ret = baos.toByteArray();

    return ret;
  }

  /**
   * Encodes a buffer of bytes into a base64-encoded string.
   *
   * @param buf the byte[] to encode into a base64 String
   *
   * @return a base64-encoded String that represents the original byte[] buffer
   */
  public static String encode(byte[] buf) {
    int val = 0, count = 0, state = 1;
    char[] ret = new char[4];
    StringBuffer sb = new StringBuffer();

    for(int i = 0;i < buf.length;i++){
      // force interpretation of byte as unsigned to allow bit-manipulation
      int cur = buf[i] >= 0? buf[i] : (buf[i]&0x7f) + 128;

      switch(state){
      case 1:
        ret[0] = B64_CHARS.charAt(cur >>> 2);
        val = cur & 0x03;
        break;
      case 2:
        ret[1] = B64_CHARS.charAt((val<<4) | (cur >>> 4));
        val = cur & 0x0f;
        break;
      case 3:
        ret[2] = B64_CHARS.charAt((val<<2) | (cur >>> 6));
        ret[3] = B64_CHARS.charAt(cur&0x3f);
        sb.append(ret);
        count++;
        // A newline follows every 16th group (64 characters), including the last group when the
        // input length is a multiple of 48 bytes.
        if(count%16 == 0) sb.append("\n");
        break;
      }
      state = state>=3? 1 : state+1;
    }
    // State 2 means one leftover byte (two characters plus "==") and state 3 means two leftover
    // bytes (three characters plus "="). ret[0] and ret[1] still hold the characters already set
    // for this group.
    switch(state){
    case 2:
      ret[1] = B64_CHARS.charAt(val << 4);
      ret[2] = ret[3] = '=';
      sb.append(ret);
      break;
    case 3:
      ret[2] = B64_CHARS.charAt(val << 2);
      ret[3] = '=';
      sb.append(ret);
      break;
    }
    return sb.toString();
  }
}
