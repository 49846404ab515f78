package oauth.provider;

/**
 * Marks which Tencent operation an Operation refers to.
 */
public enum TencentFlag {
    /**
     * The only operation; Tencent.share passes it to post.
     */
    Share
}
