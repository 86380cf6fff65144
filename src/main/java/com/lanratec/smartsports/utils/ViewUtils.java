/*
 * Shows exactly one of three views (content, progress or error) for a load state. The other two
 * are hidden with GONE, so they take no layout space.
 */
package com.lanratec.smartsports.utils;

import android.view.View;

import com.lanratec.smartsports.enums.LoadStateEnum;

public class ViewUtils {

    public static void changeViewState(View loadSuccess, View loading, View loadFail,
            LoadStateEnum loadState) {
        // Any other enum value falls to default and leaves all three visibilities as they were; a
        // null state throws when the switch reads it.
        switch (loadState) {
        case LOADING:
            loadSuccess.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loadFail.setVisibility(View.GONE);
            break;

        case LOAD_SUCCESS:
            loadSuccess.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            loadFail.setVisibility(View.GONE);
            break;

        case LOAD_FAIL:
            loadSuccess.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            loadFail.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }
}
