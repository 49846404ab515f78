package oauth.provider;

/**
 * Marks which Kaixin operation an Operation refers to.
 */
public enum KaixinFlag {
    /**
     * The only operation; Kaixin.share puts it in its Operation.
     */
    Share
}
