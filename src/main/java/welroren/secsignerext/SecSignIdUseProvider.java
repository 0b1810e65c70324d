/*
 * Lets a type expose a SecSignIDUse; the default returns null unless an implementer overrides it.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignIDUse;

public interface SecSignIdUseProvider {

    @Nullable
    default SecSignIDUse getSecSignIdUse() {
        return null;
    }
}
