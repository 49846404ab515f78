package oauth.common;

/**
 * A token and its secret (the secret is null for OAuth 2 tokens).
 */
public class TokenPair {
    /**
     * Fields are public and mutable; the constructor keeps the given references.
     */
    public String token;
    public String secret;

    public TokenPair(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
