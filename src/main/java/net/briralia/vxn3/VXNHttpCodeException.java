/*
 * VXNException that also carries an HTTP status code; with a cause, the superclass constructor
 * copies a wrapped VXNException's retry flag.
 */
package net.briralia.vxn3;

public class VXNHttpCodeException extends VXNException
{
    public VXNHttpCodeException(String message, int httpCode)
    {
        super(message);
        m_httpCode = httpCode;
    }

    public VXNHttpCodeException(String message, int httpCode, Throwable cause)
    {
        super(message, cause);
        m_httpCode = httpCode;
    }

    public int getHttpCode()
    {
        return m_httpCode;
    }

    private int m_httpCode;
}
