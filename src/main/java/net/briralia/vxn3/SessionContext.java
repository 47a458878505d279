package net.briralia.vxn3;

/**
 * Vector Network V3 Client TCP Client Library. SessionContext holds session context
 * information provided by the server.
 */
public class SessionContext
        implements Cloneable {

    /**
     * Both fields keep their empty-string defaults.
     */
    SessionContext() {
    }

    /**
     * Constructor of the class
     * 
     * @param sessionID
     *            The Session ID value received from the server that must be
     *            presented with all transactions in this session.
     * @param sessionURL
     *            This information needs to be read from the URL
     *            and passed to the VXN Library for each transaction in the
     *            session.
     */
    SessionContext(String sessionID, String sessionURL) {
        m_ID = sessionID;
        m_URL = sessionURL;
    }

    /**
     * Return a copy of this object.
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Object.clone() is protected, so the override is declared public.

        try {
            // A shallow copy. Both fields are immutable Strings, so the copy and the original are
            // independent. Because the class implements Cloneable, the catch cannot be reached.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen
            throw new Error(e.toString());
        }
    }

    /**
     * Gets the Session ID value.
     */
    String getSessionID() {
        return m_ID;
    }

    /**
     * Set the session ID value.
     */
    void setSessionID(String ID) {
        m_ID = ID;
    }

    /**
     * Gets the Session URL value.
     */
    String getSessionURL() {
        return m_URL;
    }

    /**
     * Set the session URL value.
     */
    void setSessionURL(String URL) {
        m_URL = URL;
    }

    /**
     * Empty rather than null until set, so callers reading the ID or URL get "" by default.
     */
    String m_ID = new String();
    String m_URL = new String();
}
