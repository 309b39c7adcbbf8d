/*
 * Charset settings the clients use to re-encode outgoing bodies and decode replies; an empty name
 * turns conversion off.
 */
package dsic.client;

public interface IStreamCodec {

    public void setEncodingCharset(String charSet);
    
    public void setDecodingCharset(String charSet);
    
    public String getEncodingCharset();
    
    public String getDecodingCharset();
    
}
