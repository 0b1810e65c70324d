/*
 * Adds no members of its own to Scope.
 */
package welroren.secsignersigg;

public interface SessionScope extends Scope {


}
