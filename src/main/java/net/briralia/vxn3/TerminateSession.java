package net.briralia.vxn3;

/**
 * This class encapsulates a Terminate Session transaction that terminates an
 * ongoing, non-completed sequence
 */
public class TerminateSession extends TransactionBase {

	/**
	 * The Session context received from the server must be presented with all
	 * transactions in the current session.
	 */
	private SessionContext m_sessionContext;

	/**
	 * Constructor of the class
	 * 
	 * @param did
	 *            The Distributor ID of the Terminate Session transaction
	 * @param mid
	 *            The Merchant ID of the Terminate Session transaction
	 * @param tid
	 *            The Termainal ID of the Terminate Session transaction
	 * @param application
	 *            The App ID of the Terminate Session transaction
	 * @param clientRef
	 *            The Client Ref of the Terminate Session transaction
	 * @param sessionContext
	 *            The Session Context property of the object
	 * @param vxn
	 *            The parent VXN object
	 */
	TerminateSession(String did, String mid, String tid, String application,
			String clientRef, SessionContext sessionContext, VXNIfce vxn) {
		super(did, mid, tid, application, clientRef, vxn);
		// The context must be non-null before getUrl or building the body; both dereference it.
		this.setSessionContext(sessionContext);
	}

	/**
	 * @return The Session context of the Terminate Session transaction
	 */
	public SessionContext getSessionContext() {
		return m_sessionContext;
	}

	/**
	 * Sets the Session Context value.
	 * 
	 * @param sessionContext
	 *            The Session context received from the server
	 */
	public void setSessionContext(SessionContext sessionContext) {
		m_sessionContext = sessionContext;
	}

	/**
	 * @return The URL string (contained in the Session Context)
	 */
	public String getUrl() {
		// The URL comes only from the session context.
		return m_sessionContext.getSessionURL();
	}

	/**
	 * Sends the request to the node that holds the session, the URL of its
	 * Session Context.
	 */
	public void executeXmlRequest() throws VXNException {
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
		// Unlike SessionTransaction, this body carries no Flag attribute and makes Payload
		// optional.
		request.append("    <TerminateSession>\n");

		request.append("        <SessionContext>");
		request.append(getSessionContext().getSessionID());
		request.append("</SessionContext>\n");

        char payload[] = getPayload(); 
        
        // Omit the Payload element when there is no payload.
        if ((payload != null) && (payload.length != 0)) {
            request.append("        <Payload>");
            request.append(escapeChars(getPayload()));
            request.append("</Payload>\n");
        }

		request.append("    </TerminateSession>\n");
	}

	/**
	 * @see net.briralia.vxn3.TransactionBase#parseXmlResponse(java.lang.String)
	 */
	public void parseXmlResponse(String response) throws VXNException {
		// The response is parsed with the generic XmlHandler.
		this.doXmlParsing(response, new XmlHandler());
	}
}
