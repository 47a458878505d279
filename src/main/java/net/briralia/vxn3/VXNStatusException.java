/*
 * VXNException that also carries a status code and a status text, both strings and neither
 * checked; the cause-taking constructor uses the superclass one, so a wrapped VXNException's retry
 * flag carries over.
 */
package net.briralia.vxn3;

public class VXNStatusException extends VXNException
{
    public VXNStatusException(String message, String statusCode, String statusText)
    {
        super(message);
        m_statusCode = statusCode;
        m_statusText = statusText;
    }

    public VXNStatusException(String message, String statusCode, String statusText, Throwable cause)
    {
        super(message, cause);
        m_statusCode = statusCode;
        m_statusText = statusText;
    }

    public String getStatusCode()
    {
        return m_statusCode;
    }

    public String getStatusText()
    {
        return m_statusText;
    }

    private String m_statusCode;
    private String m_statusText;

}
