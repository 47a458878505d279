package net.briralia.vxn3;

/**
 * This class encapsulates a Session transaction that is a part of a stateful
 * sequence.
 */
public class SessionTransaction
        extends TransactionBase {

    /**
     * Default value of the transaction flag.
     */
    public static final int FLAG_NONE = 0;

    /**
     * Indicates the two way transaction.
     */
    public static final int FLAG_TWO_WAY = 1;

    /**
     * Indicates the one way transaction.
     */
    public static final int FLAG_ONE_WAY = 2;

    /**
     * Indicates the fake transaction.
     */
    public static final int FLAG_FAKE = 3;

    /**
     * The Session context received from the server must be presented with all
     * transactions in the current session.
     */
    private SessionContext m_sessionContext;

    /**
     * Constructor of the class
     * 
     * @param did
     *            The Distributor ID value to be used
     * @param mid
     *            The Merchant ID value to be used
     * @param tid
     *            The Terminal ID value to be used
     * @param application
     *            The Application value to be used
     * @param clientRef
     *            The Client Ref value to be used
     * @param sessionContext
     *            The Session Context property of the object
     * @param vxn
     *            The parent VXN object
     */
    SessionTransaction(String did, String mid, String tid,
            String application, String clientRef, SessionContext sessionContext,
            VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
        // This constructor leaves the flag at FLAG_NONE.
        this.setSessionContext(sessionContext);
    }

    /**
     * Constructor of the class that also sets the transaction flag.
     * 
     * @param transactionFlag
     *            The Transaction Flag value to be used
     * @throws VXNException
     *             If the transaction flag value is not valid
     */
    SessionTransaction(String did, String mid, String tid,
            String application, String clientRef,
            SessionContext sessionContext, int transactionFlag, VXN vxn)
            throws VXNException {
        super(did, mid, tid, application, clientRef, vxn);
        this.setSessionContext(sessionContext);
        // An invalid flag throws here after the context is already set, so the object is never
        // returned.
        this.setTransactionFlag(transactionFlag);
    }

    /**
     * @return The Session context received from the server
     */
    public SessionContext getSessionContext() {
        return m_sessionContext;
    }

    /**
     * Set the session context received from the server. Must be presented with
     * all transactions in the current session.
     */
    public void setSessionContext(SessionContext sessionContext) {
        m_sessionContext = sessionContext;
    }

    /**
     * @return The Transaction Flag property of the transaction
     */
    public int getTransactionFlag() {
        return m_transactionFlag;
    }

    /**
     * Sets the Transaction Flag property of the class. It marks the specific
     * type of the stateful transaction.
     */
    public void setTransactionFlag(int transactionFlag)
            throws VXNException {
        // Only 0 to 3 are accepted. Any other value throws and keeps the previous flag.
        switch (transactionFlag) {
        case FLAG_NONE:
        case FLAG_TWO_WAY:
        case FLAG_ONE_WAY:
        case FLAG_FAKE:
            m_transactionFlag = transactionFlag;
            break;
        default:
            throw new VXNException("Wrong Session Transaction Flag value: "
                    + Integer.toString(transactionFlag));
        }
    }

    /**
     * This is the Transaction Flag property of the transaction. Private
     * property initialized to NONE.
     */
    private int m_transactionFlag = FLAG_NONE;

    /**
     * @return The URL string (contained in the Session Context)
     */
    public String getUrl() {
        // Requires a non-null session context; the URL always comes from it, never from a
        // separately set URL.
        return m_sessionContext.getSessionURL();
    }

    /**
     * Sends the transaction to the node that holds the session, the URL of
     * its Session Context.
     */
    public void executeXmlRequest()
            throws VXNException {
        executeXmlRequest(getUrl());
    }

    /**
     * Override this method to correctly construct an XML Request Transaction
     * Body
     * 
     * @param request
     *            Buffer to place the information in
     */
    public void createXmlRequestTransactionBody(StringBuffer request) {
        // FLAG_NONE writes no Flag attribute. FLAG_ONE_WAY, for example, opens with
        // <SessionTransaction Flag="OneWay">.
        int trFlag = getTransactionFlag();

        request.append("    <SessionTransaction");

        switch (trFlag) {
        case FLAG_TWO_WAY:
            request.append(" Flag=\"TwoWay\"");
            break;

        case FLAG_ONE_WAY:
            request.append(" Flag=\"OneWay\"");
            break;

        case FLAG_FAKE:
            request.append(" Flag=\"Fake\"");
            break;

        case FLAG_NONE:
        default:
            break;
        }

        request.append(">\n");

        request.append("        <SessionContext>");
        request.append(getSessionContext().getSessionID());
        request.append("</SessionContext>\n");

        request.append("        <Payload>");
        // The payload is escaped because it is placed as XML element text. The Payload element is
        // always written, even when empty.
        request.append(escapeChars(getPayload()));
        request.append("</Payload>\n");

        request.append("    </SessionTransaction>\n");
    }

    /**
     * @see net.briralia.vxn3.TransactionBase#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        // Parsed with the generic XmlHandler; there are no session-specific response fields.
        this.doXmlParsing(response, new XmlHandler());
    }
}
