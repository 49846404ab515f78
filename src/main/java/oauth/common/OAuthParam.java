/*
 * Names the settings an OAuth call needs. check verifies them against an OAuth 1 or OAuth 2 object
 * and throws an OAuthException with the matching Code at the first missing one. Parameters are
 * checked in array order, and an empty array passes.
 */
package oauth.common;

public enum OAuthParam {
	Consumer,
	
	Secret,
	
	AccessTokenPair,
	
	RequestTokenPair,

	Verifier;

	/**
	 * The Secret value is not checked here. Verifier is the last case, so even without a break it
	 * simply ends the switch.
	 */
	public static void check(final OAuthParam[] params, OAuthBase oAuthBase)
			throws OAuthException {
		for (final OAuthParam param : params) {
			switch (param) {
			case Consumer: {
				if (oAuthBase.consumerKey == null
						|| oAuthBase.consumerSecret == null) {
					throw new OAuthException(
							OAuthException.Code.ConsumerNotSet,
							"ConsumerKey/ConsumerSecret not set");
				}
				break;
			}

			case AccessTokenPair: {
				if (!oAuthBase.hasAccessToken()) {
					throw new OAuthException(
							OAuthException.Code.AccessTokenPairNotSet,
							"AccessToken/AccessTokenSecret not set");
				}
				break;
			}
			case RequestTokenPair: {
				if (!oAuthBase.hasRequestToken()) {
					throw new OAuthException(
							OAuthException.Code.RequestTokenPairNotSet,
							"RequestToken/RequestTokenSecret not set");
				}
				break;
			}
			case Verifier: {
				if (oAuthBase.verifier == null) {
					throw new OAuthException(
							OAuthException.Code.VerifierNotSet,
							"Verifier not set");
				}
			}
			}
		}
	}
	/**
	 * RequestTokenPair and Verifier pass unchecked here. Example: with {Secret, Consumer} and a
	 * null secret, SecretNotSet is thrown even if client_id is also null.
	 */
	public static void check(final OAuthParam[] params, OAuth2Base oAuth2Base)
			throws OAuthException {
		for (final OAuthParam param : params) {
			switch (param) {
			case Consumer: {
				// All three values must be non-null; any single null fails with ConsumerNotSet.
				if (oAuth2Base.client_id == null
						|| oAuth2Base.response_type == null||oAuth2Base.redirect_uri==null) {
					throw new OAuthException(
							OAuthException.Code.ConsumerNotSet,
							"client_id/response_type/redirect_url not set");
				}
				break;
			}
			case Secret: {
				if (oAuth2Base.secret == null) {
					throw new OAuthException(
							OAuthException.Code.SecretNotSet,
							"secret not set");
				}
				break;
			}

			case AccessTokenPair: {
				if (oAuth2Base.accessToken == null) {
					throw new OAuthException(
							OAuthException.Code.AccessTokenPairNotSet,
							"access_token not set");
				}
				break;
			}
			}
		}
	}
}
