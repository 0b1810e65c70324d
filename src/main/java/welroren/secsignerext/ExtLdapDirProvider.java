/*
 * Lets a type expose an ExtLdapDir; the default returns null unless an implementer overrides it.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;

public interface ExtLdapDirProvider {

    @Nullable
    default ExtLdapDir getExtLdapDir() {
        return null;
    }
}
