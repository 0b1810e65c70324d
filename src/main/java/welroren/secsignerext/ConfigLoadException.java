/*
 * A ConfigServiceStateException subtype that carries only a message and no cause.
 */
package welroren.secsignerext;

public class ConfigLoadException extends ConfigServiceStateException
{
    public ConfigLoadException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = -5679711328434808825L;
}
