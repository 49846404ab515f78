package oauth.provider;

/**
 * Marks which Renren operation an Operation refers to.
 */
public enum RenrenFlag {
    /**
     * The only operation; Renren.share puts it in its Operation.
     */
    Share
}
