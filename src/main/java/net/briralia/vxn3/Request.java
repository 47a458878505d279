package net.briralia.vxn3;

/**
 * Generic interface for requests.
 */
public interface Request {
    
    /** @return XML formatted request string. */
    public String createXmlRequest();
    
    /**
     * Parse XML formatted response string.
     * @param responseStr the XML formatted response string.
     * @throws VXNException
     */
    public void parseXmlResponse(String responseStr) throws VXNException; 
    
    /**
     * Gets URL of request if applicable.
     * 
     * @return URL of request if applicable.
     */
    public String getUrl();

    /**
     * Sets URL of request if applicable.
     * 
     * @param url  URL of request if applicable.
     */
    public void setUrl(String url);

    /**
     * Execute this request. The corresponding URL should be set up before this call is made.
     * 
     * @throws VXNException
     */
    public void executeXmlRequest() throws VXNException;
}
