/*
 * Stand-in for the maker's social-sharing SDK (cn.sharesdk), which no registry serves: it takes a
 * share and confirms it to the user, without any network. See README.md.
 */
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
