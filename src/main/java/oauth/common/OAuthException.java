/*
 * Checked exception for OAuth failures, carrying a message plus a Code value chosen by whoever
 * throws it.
 */
package oauth.common;

/**
 * Exception class for OAuth errors.
 */
public class OAuthException extends Exception {
	public enum Code {
		UnKnown, InvalidKey, NoSuchAlgorithm, EncodingNotSupport, ConsumerNotSet, RequestTokenPairNotSet, AccessTokenPairNotSet, 
		VerifierNotSet, SecretNotSet;
	}

	private Code code = Code.UnKnown;

	public OAuthException(final Code code, final String err) {
		super(err);
		this.code = code;
	}


}
