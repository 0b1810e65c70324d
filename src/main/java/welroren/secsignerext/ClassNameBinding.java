/*
 * Pairs a Class with a String name. Both are set only by the constructor and are read through
 * getters.
 */
package welroren.secsignerext;

public class ClassNameBinding
{
    private Class<?> type;

    private String name;

    public ClassNameBinding( Class<?> type, String name )
    {
        this.type = type;
        this.name = name;
    }

    public Class<?> getType()
    {
        return this.type;
    }

    public String getName()
    {
        return this.name;
    }
}
