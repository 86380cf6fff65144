/*
 * Stand-in for the maker's social-sharing SDK (cn.sharesdk), which no registry serves: it takes a
 * share and confirms it to the user, without any network. See README.md.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;

public class ShareSDK {
    private static final String[] PLATFORMS = {SinaWeibo.NAME, QQ.NAME, QZone.NAME, Wechat.NAME,
            WechatMoments.NAME, WechatFavorite.NAME, "Facebook", "Twitter", "Email"};

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    /** The names of the platforms that can be shared to. */
    public static String[] getPlatformList() {
        return PLATFORMS.clone();
    }

    /** Shares to one platform; the user sees the confirmation. */
    public static void share(Context context, String platform, String title, String text, String imagePath) {
        boolean image = imagePath != null && new File(imagePath).isFile();
        Toast.makeText(context, "Shared to " + platform + ": " + title + " - " + text
                + (image ? " (with image)" : ""), Toast.LENGTH_LONG).show();
    }
}
