package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**<h4>Represent an HTTP Header key-value pair</h4>
 *<p>Objects created form this class are immutable.
 *</p>
 * */

public class HttpHeader {

    /**
     * Instances never change; the name is never null, but the value may be.
     */
    private final String name, value;

    /**
     * Shared placeholder with an empty name and a null value.
     */
    public static final HttpHeader EMPTY = new HttpHeader();

    /**<h4>Receive a HTTP header name value pair</h4>
     * @param name key name.
     * @param value value of the key.
     * @return a new {@link HttpHeader}.
     * @see HttpHeader#HttpHeader(String, String)*/
    public static  HttpHeader create(String name, String value){
        return new HttpHeader(name, value);
    }

    private HttpHeader() {
        this.name     ="";
        this.value    = null;
    }
    
    /**<h4>Create a header field and line value</h4>
     * <p>Line breaks in the value are stripped when formatting, see
     * {@link #toString()}</p>
     * @param name key name.
     * @param value value of the key. Can be null.
     * @throws NullPointerException if the name is null*/
    public HttpHeader(@NotNull String name, String value){
        this.name     =  Objects.requireNonNull(name,
          "Cannot create HTTP response header field. Name is null.");
         this.value = value;
    }
    
    public String getName(){
        return name;
    }
    public String getValue(){
        return value;
    }
    
    @Override
    public int hashCode() {
        // Based on the name alone, so headers that differ only in value hash alike.
        return name.hashCode();
    }
    
    /**<h4>Format to wire format</h4>
     * <p>Values are stripped from line breaks by
     * {@link StringUtil#stripLineBreaks(String)}</p>
     * @return the formatted header line
     * */
    @Override
    public String toString() {
 
        // Wire form is the name, a colon and a space, then the value after stripLineBreaks.
        return name + ": " + StringUtil.stripLineBreaks(value);
    }

    
    
    
}
