package oauth.provider;

/**
 * Marks which Sina operation an Operation refers to.
 */
public enum SinaFlag {
    /**
     * The only operation; Sina.share puts it in its Operation.
     */
    Share
}
