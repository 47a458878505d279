package net.briralia.vxn3;

/**
 * The base of the transactions: a payload sent to the service and the
 * payload and return code that come back.
 */
public abstract class TransactionBase
        extends RequestSupport {

    /**
     * Reads the ReturnCode and the Payload of a transaction response.
     */
    class XmlHandler extends RequestSupport.XmlHandler {

        void readElement(String name, String text) {
            if (name.equals("ReturnCode")) {
                m_returnCode = text.trim();
            } else if (name.equals("Payload")) {
                m_payload = unescapeChars(text);
            }
        }
    }

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    TransactionBase(String did, String mid, String tid,
            String application, String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * @return The payload to send, or the payload of the response once it is
     *         parsed
     */
    public char[] getPayload() {
        return m_payload;
    }

    /**
     * Sets the payload to send.
     */
    public void setPayload(char[] payload) {
        m_payload = payload;
    }

    /**
     * @return The return code of the response, "000" on success
     */
    public String getReturnCode() {
        return m_returnCode;
    }

    /**
     * Override this method to correctly construct an XML Request Transaction
     * Body
     * 
     * @param request
     *            Buffer to place the information in
     */
    public abstract void createXmlRequestTransactionBody(StringBuffer request);

    void createXmlRequestBody(StringBuffer request) {
        createXmlRequestTransactionBody(request);
    }

    /**
     * Escapes the payload for XML element text: '|', the XML markup
     * characters, the control characters and the characters 0x7F to 0xFF
     * become '|' and two hex digits, so "\u0001" is written "|01".
     */
    static String escapeChars(char[] chars) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; chars != null && i < chars.length; i++) {
            char c = chars[i];
            if (c < 0x20 || (c >= 0x7f && c <= 0xff) || c == '|' || c == '<'
                    || c == '>' || c == '&') {
                escaped.append('|');
                escaped.append(Integer.toHexString(0x100 | c).substring(1)
                        .toUpperCase());
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Reverses escapeChars.
     */
    static char[] unescapeChars(String text) {
        StringBuffer chars = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' && i + 2 < text.length()
                    && Character.digit(text.charAt(i + 1), 16) >= 0
                    && Character.digit(text.charAt(i + 2), 16) >= 0) {
                c = (char) Integer.parseInt(text.substring(i + 1, i + 3), 16);
                i += 2;
            }
            chars.append(c);
        }
        char[] result = new char[chars.length()];
        chars.getChars(0, result.length, result, 0);
        return result;
    }

    /**
     * Parses the response with the handler.
     * 
     * @throws VXNReturnCodeException
     *             If the return code is not 000; getReturnCode() gives it
     */
    void doXmlParsing(String response, RequestSupport.XmlHandler handler)
            throws VXNException {
        super.doXmlParsing(response, handler);
        if (!"000".equals(m_returnCode)) {
            throw new VXNReturnCodeException("Return code of the transaction: "
                    + m_returnCode, m_returnCode);
        }
    }

    private char[] m_payload;
    private String m_returnCode;
}
