/*
 * Checked exception that carries a numeric category and a code next to its message, optionally
 * with a cause. Both numbers are stored as given and only read back.
 */
package welroren.secsignerext;

public class RequestException extends Exception
{
    private int _category;
    private int _code;

    public RequestException(int category, int code, String message)
    {
        super(message);
        this._category = category;
        this._code = code;
    }

    public RequestException(int category, int code, String message, Throwable cause)
    {
        super(message, cause);
        this._category = category;
        this._code = code;
    }

    public int getCategory()
    {
        return _category;
    }

    public int getCode()
    {
        return _code;
    }
}
