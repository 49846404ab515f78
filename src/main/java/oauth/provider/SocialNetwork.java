/*
 * Supported networks; MainApp indexes its preference key arrays by ordinal, so keep this order.
 */
package oauth.provider;

public enum SocialNetwork {
    Tencent, Sina, Kaixin, Renren
}
