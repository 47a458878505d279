/*
 * VXNException that also carries a return code string; the cause-taking constructor goes through
 * the superclass one, which copies a wrapped VXNException's retry flag.
 */
package net.briralia.vxn3;

public class VXNReturnCodeException extends VXNException
{
    public VXNReturnCodeException(String message, String returnCode)
    {
        super(message);
        m_returnCode = returnCode;
    }

    public VXNReturnCodeException(String message, String returnCode, Throwable cause)
    {
        super(message, cause);
        m_returnCode = returnCode;
    }

    public String getReturnCode()
    {
        return m_returnCode;
    }

    private String m_returnCode;
}
