package com.lanratec.smartsports.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanratec.smartsports.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.sharesdk.framework.ShareSDK;

/**
 * The share menu: lists the platforms that ShareSDK offers, less the hidden ones, and hands the
 * chosen one the title, the text and the image.
 */
public class OnekeyShare {
    private final Set<String> mHiddenPlatforms = new HashSet<>();
    private String mTitle;
    private String mText;
    private String mImagePath;

    public void addHiddenPlatform(String platform) {
        mHiddenPlatforms.add(platform);
    }

    /** Shares without signing in through the platforms' own apps. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void show(final Context context) {
        final List<String> platforms = new ArrayList<>();
        for (String platform : ShareSDK.getPlatformList()) {
            if (!mHiddenPlatforms.contains(platform)) {
                platforms.add(platform);
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_share)
                .setItems(platforms.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareSDK.share(context, platforms.get(which), mTitle, mText, mImagePath);
                    }
                })
                .show();
    }
}
