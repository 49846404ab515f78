/*
 * Shared string keys, the permission names to request, and integer ids for a client-id dialog and
 * for one access-token reset dialog per service.
 */
package cn.melrinex.android;

public interface Constants {

    String FB_TOKEN = "access_token";
    String FB_EXPIRES = "expires_in";
    
    String[] PERMISSIONS =
        new String[] {"offline_access", "read_stream", "user_likes", 
    	"friends_likes","publish_stream","user_events", "friends_events"};

    int DIALOG_CLIENT_ID = 100;
    int DIALOG_RESET_FB_ACCESS_TOKEN = 101;
    int DIALOG_RESET_TWITTER_ACCESS_TOKEN = 102;
    int DIALOG_RESET_TENCENT_ACCESS_TOKEN = 103;
    int DIALOG_RESET_SINA_ACCESS_TOKEN = 104;
    int DIALOG_RESET_KAIXIN_ACCESS_TOKEN = 105;
    int DIALOG_RESET_RENREN_ACCESS_TOKEN = 106;

}
