package welroren.secsignerext;

/**
 * Adds no members; all behaviour comes from Annotation2.
 */
public abstract class BoxedWidget extends Annotation2
{

}
