/*
 * Empty class with only a no-argument constructor.
 */
package welroren.secsignerext;

public class JarInfo {

    public JarInfo(){

    }

}
