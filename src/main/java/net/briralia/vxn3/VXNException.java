/*
 * Checked exception for the package that carries a cause and a package-private retry flag; the
 * public cause-taking constructor copies the flag from a wrapped VXNException.
 */
package net.briralia.vxn3;

public class VXNException extends Exception
{
    public VXNException(String message)
    {
        super(message);
    }

    public VXNException(String message, Throwable cause)
    {
        super(message);

        if (cause instanceof VXNException)
        {
            m_canRetry = ((VXNException) cause).m_canRetry;
        }

        m_myCause = cause;
    }

    VXNException(String message, boolean canRetry)
    {
        super(message);
        m_canRetry = canRetry;
    }

    VXNException(String message, boolean canRetry, Throwable cause)
    {
        super(message);
        m_myCause = cause;
        m_canRetry = canRetry;
    }

    boolean m_canRetry = false;
    private Throwable m_myCause = null;

    /**
     * The cause is kept here, not passed to Throwable, and the constructors that take no cause
     * leave it null.
     */
    public Throwable getCause()
    {
        return m_myCause;
    }
}
