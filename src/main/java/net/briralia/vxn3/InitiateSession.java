package net.briralia.vxn3;

/**
 * This class encapsulates an Initiate Session transaction that opens a
 * stateful sequence on a node. Its Service ID and Payload are those of a
 * simple transaction.
 */
public class InitiateSession
        extends SimpleTransaction {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    InitiateSession(String did, String mid, String tid,
            String application, String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * The Session ID of the response, as it was sent.
     */
    private String m_sessionID;

    /**
     * @return The Session context of the response, holding the URL of this
     *         request: the node that opened the session
     */
    public SessionContext getSessionContext() {
        return new SessionContext(m_sessionID, getUrl());
    }

    /**
     * @see net.briralia.vxn3.TransactionBase#createXmlRequestTransactionBody(java.lang.StringBuffer)
     */
    public void createXmlRequestTransactionBody(StringBuffer request) {
        request.append("    <InitiateSession>\n");

        request.append("        <ServiceID>");
        request.append(getSvcID());
        request.append("</ServiceID>\n");

        request.append("        <Payload>");
        request.append(escapeChars(getPayload()));
        request.append("</Payload>\n");

        request.append("    </InitiateSession>\n");
    }

    /**
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("SessionContext")) {
                    m_sessionID = text;
                } else {
                    super.readElement(name, text);
                }
            }
        });
    }
}
