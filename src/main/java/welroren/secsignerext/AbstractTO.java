package welroren.secsignerext;

/**
 * Base class for transfer objects
 */
public abstract class AbstractTO extends BaseTransferObject
{

}
