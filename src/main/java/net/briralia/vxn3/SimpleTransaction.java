package net.briralia.vxn3;

/**
 * This class encapsulates a Simple Transaction with a payload only.
 */
public class SimpleTransaction
        extends TransactionBase {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    SimpleTransaction(String did, String mid, String tid,
            String application, String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * @return The Service ID property of the transaction
     */
    public String getSvcID() {
        // While no ID is set, this reads the parent VXN on every call, so later changes to the
        // VXN's ID are seen. setSvcID(null) restores this fallback.
        if (m_svcID == null) {
            return getVXN().getSvcID();
        }
        return m_svcID;
    }

    /**
     * Sets the Service ID of the transaction. If not set, the VXN Service ID
     * property value of the parent VXN object is used.
     */
    public void setSvcID(String svcID) {
        m_svcID = svcID;
    }

    private String m_svcID;

    /**
     * Override this method to correctly construct an XML Request Transaction
     * Body
     * 
     * @param request
     *            Buffer to place the information in
     */
    public void createXmlRequestTransactionBody(StringBuffer request) {
        request.append("    <Transaction>\n");

        request.append("        <ServiceID>");
        request.append(getSvcID());
        request.append("</ServiceID>\n");

        // Payload is always written here. Only the payload is escaped.
        request.append("        <Payload>");
        request.append(escapeChars(getPayload()));
        request.append("</Payload>\n");

        request.append("    </Transaction>\n");
    }

    /**
     * @see net.briralia.vxn3.TransactionBase#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        // Uses the generic XmlHandler.
        doXmlParsing(response, new XmlHandler());
    }
}
