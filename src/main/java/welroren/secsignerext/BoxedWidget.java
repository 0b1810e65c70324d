package welroren.secsignerext;

/**
 * Adds no members; all behaviour comes from PageWidget.
 */
public abstract class BoxedWidget extends PageWidget
{

}
