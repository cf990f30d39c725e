package com.fenretix.permissions;

import android.text.SpannableStringBuilder;

/**
 * Hint texts shown when permissions of a group are denied. A null hint means the group is left out
 * of the message.
 */
public interface PermissionDeniedStatement {

    /**
     * Hint for a group that was denied but may still be asked again.
     */
    SpannableStringBuilder getDeniedHint(PermissionGroup group);

    /**
     * Hint for a group denied with "don't ask again", shown with the go-to-settings dialog.
     */
    SpannableStringBuilder getNeverHint(PermissionGroup group);
}
