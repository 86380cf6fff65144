package com.lanratec.smartsports;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view, while the app's target SDK (25) gives them the
 * platform's own view, which the app adds an icon to. This gives them that view.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        Resources system = Resources.getSystem();
        View view = LayoutInflater.from(context).inflate(system.getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(system.getIdentifier("message", "id", "android"))).setText(text);
        toast.setView(view);
        return toast;
    }
}
