/*
 * Static helpers that send user-related server commands and deliver the results to listeners
 * supplied by the caller. Each request is a parameter list that starts with the current session ID
 * from GarbevanController. It goes out through the default API client, and the JSON reply is
 * turned into a User or a list of Users. The update and follow methods send nothing without an
 * active session. A second group fills in icon URLs for users, from data already held or from a
 * Facebook id, and a counting callback reports a whole list once every user is done. The last
 * method shows the login notification, loading the current user's icon over the network when
 * configured to.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanAPIClient.Listener;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanNewException;
import com.garbevan.PlatformConfig;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.User.UserIconType;
import com.garbevan.devel.PNLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserManager {
    
    
    /**
     * Callback for show: onSuccess gets the parsed user, and onFailure gets either the client's
     * error or a JSONException raised while parsing the reply.
     */
    public interface UserShowListener {
        void onSuccess(User user);
        void onFailure(Throwable e);
    }
    
    public static void show(String userId, final String include, final UserShowListener listener) {
        
        // The session comes first, then the optional user and include pairs; a null argument adds
        // no pair at all, so a null userId sends no user parameter.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // セッションIDを追加
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        
        // サーバーに照会したいユーザの userId を格納
        if (userId != null) {
            params.add(new BasicNameValuePair("user", userId));
        }
        // 取得したいフィールドを指定する
        if (include != null) {
            params.add(new BasicNameValuePair("include", include));
        }
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_SHOW, params, new Listener() {
            @Override
            public void onSuccess(String response, JSONObject json) {
                // The reply must hold a "user" object; if the key is missing or is not an object,
                // getJSONObject throws JSONException, and that goes to onFailure instead of
                // onSuccess.
                try {
                    
                    // サーバーから取得できたユーザ情報をUser型に変換し、コールバック経由で返す
                    listener.onSuccess(new User(json.getJSONObject("user")));
                    
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }
            @Override
            public void onFailure(String response, Throwable e) {
                // Only the Throwable is forwarded; the raw response text is dropped.
                listener.onFailure(e);
            }
        });
    }

    public interface UpdateUserListener {
        void onSuccess(User user);
        void onFailure(Throwable e);
    }

    /**
     * The session pair is appended to the caller's own list, so it must be mutable, and a list
     * reused across calls gains one more session entry per call.
     */
    public static void update(final List<NameValuePair> params, final UpdateUserListener listener) {

        GarbevanCore garbevan = GarbevanCore.getInstance();
        // The login check runs before params is touched, so on failure the caller's list is
        // unchanged and onFailure receives the shared NOT_LOGGED_IN_ERROR before update returns.
        if (!garbevan.hasActiveSession()) {
            listener.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
            return;
        }

        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        // The update goes out with get like the read commands, and the reply's "user" object
        // becomes the User handed to onSuccess.
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_UPDATE, params, new Listener() {
            @Override
            public void onSuccess(String response, JSONObject json) {
                try {
                    listener.onSuccess(new User(json.getJSONObject("user")));
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }
            @Override
            public void onFailure(String response, Throwable e) {
                listener.onFailure(e);
            }
        });
    }

    public interface FollowUserListener {
        void onSuccess();
        void onFailure(Throwable e);
    }

    public static void follow(String userId, final FollowUserListener listener) {

        GarbevanCore garbevan = GarbevanCore.getInstance();
        if (!garbevan.hasActiveSession()) {
            listener.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
            return;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        // userId is added without the null check that show and the fetch methods use.
        params.add(new BasicNameValuePair("user", userId));
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_FOLLOW, params, new Listener() {
            @Override
            public void onSuccess(String response, JSONObject json) {
                // The reply body is not read; a successful reply alone counts as success.
                listener.onSuccess();
            }
            @Override
            public void onFailure(String response, Throwable e) {
                listener.onFailure(e);
            }
        });
    }

    public interface UserListListener {
        void onSuccess(List<User> list);
        void onFailure(Throwable e);
    }

    public static void fetchFollowers(String userId, int offset, int limit, final UserListListener listener) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        if (userId != null) {
            params.add(new BasicNameValuePair("user", userId));
        }
        // Unlike fetchBlockees, offset and limit are always sent, negative or not; offset 20 and
        // limit 10 go out as the strings "20" and "10".
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_FOLLOWERS, params, new Listener() {
            @Override
            public void onSuccess(String response, JSONObject json) {
                try {
                    // Elements are converted in array order, and one bad element throws
                    // JSONException, so the listener gets onFailure and never a partial list; an
                    // empty array gives an empty list to onSuccess.
                    JSONArray followers = json.getJSONArray("followers");
                    List<User> new_followers = new ArrayList<User>();
                    for (int i = 0; i < followers.length(); i++) {
                        new_followers.add(new User(followers.getJSONObject(i)));
                    }
                    listener.onSuccess(new_followers);
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }
            @Override
            public void onFailure(String response, Throwable e) {
                listener.onFailure(e);
            }
        });
    }


    /**
     * Builds the same request as fetchFollowers but sends USER_FOLLOWEES and reads the "followees"
     * array instead.
     */
    public static void fetchFollowees(String userId, int offset, int limit, final UserListListener listener) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

        if (userId != null) {
            params.add(new BasicNameValuePair("user", userId));
            
        }
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
                                
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_FOLLOWEES, params, new Listener() {
                                               
                                               @Override
                                               public void onSuccess(String response, JSONObject json) {
                                                   try {
                                                       // The parsing rules match fetchFollowers: one
                                                       // malformed entry fails the whole call.
                                                       JSONArray followees = json.getJSONArray("followees");
                                                       List<User> new_followees = new ArrayList<User>();
                                                       for (int i = 0; i < followees.length(); i++) {
                                                           new_followees.add(new User(followees.getJSONObject(i)));
                                                       }
                                                       listener.onSuccess(new_followees);
                                                   } catch (JSONException e) {
                                                       listener.onFailure(e);
                                                   }
                                               }
                                               
                                               @Override
                                               public void onFailure(String response, Throwable e) {
                                                   listener.onFailure(e);
                                               }
                                               });
}


    /**
     * Takes no userId, so the request names only the session.
     */
    public static void fetchBlockees(int offset, int limit, final UserListListener listener) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

        // A negative value means not set: offset -1 sends no offset pair, and the same holds for
        // limit.
        if (offset >= 0) {
            params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        }
        if (limit >= 0) {
            params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        }
        
        GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.USER_BLOCKEES, params, new Listener() {

           @Override
            public void onSuccess(String response, JSONObject json) {
                try {
                    JSONArray blockeeArray = json.getJSONArray("blockees");
                    // The list is presized to the array length, since exactly one User is added
                    // per element.
                    List<User> blockees = new ArrayList<User>(blockeeArray.length());
                    for (int i = 0; i < blockeeArray.length(); i++) {
                        blockees.add(new User(blockeeArray.getJSONObject(i)));
                    }
                    listener.onSuccess(blockees);
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }
            @Override
            public void onFailure(String response, Throwable e) {
                listener.onFailure(e);
            }
        });
    }
        
    
    /**
     * Callback for getImageURLForUser; it receives the same User instance that was passed in,
     * possibly with its icon fields filled, and has no failure method.
     */
    public interface getImageURLUserListener {
        void onComplete(User user);
    }
    
    /**
     * Resolution order: an icon URL already on the user wins, then the current user's data when
     * the ids match, then the icon type. Every branch calls onComplete once, synchronously,
     * without network access.
     */
    public static void getImageURLForUser(User user, final getImageURLUserListener listener) {

        
        String icon_url = user.getIconUrl();
        if (icon_url != null) {
            // iconURL を返す
            listener.onComplete(user);
            return;
        }
        
        // ユーザのアイコンを取得
        User myself = GarbevanController.getInstance().getCurrentUser();
        // The current user's icon data is copied only if it is usable, meaning the type is default
        // or a URL is already known; otherwise control falls through to the type switch.
        if (user.getUserId() == myself.getUserId()
                && (myself.getIconType() == UserIconType.DEFAULT ||
                    myself.getIconUrl() != null)) {
            // 自分の情報を使う
            user.setIconType(myself.getIconType());
            user.setIconUrl(myself.getIconUrl());
            listener.onComplete(user);
            return;
        }
        
        icon_url = null;
        switch (user.getIconType()) {
            // For Twitter nothing is derived here, so the user completes with no icon URL.
            case TWITTER:
                listener.onComplete(user);
                return;
            case FACEBOOK:
                // Facebook idが取れるかどうか
                String fb_id = user.getFacebookId();
                // The Facebook id is put between the Graph host prefix and "/picture" and stored
                // on the user, so a later call for the same user takes the early return.
                if (fb_id != null) {
                    // Facebookアイコンを取得
                    icon_url = "http://graph.facebook.com/" + fb_id + "/picture";
                    user.setIconUrl(icon_url);
                } else {
                    // A missing id is only logged; the user still completes with a null URL.
                    PNLog.w("icontype is Facebook. but don't find Facebook id.");
                }
                listener.onComplete(user);
                return;
            case DEFAULT:
            default:
                // デフォルトのアイコンにするので何もせず
                listener.onComplete(user);
                return;
        }
    }

    
    public interface getImageURLListUserListener {
        void onComplete(List<User> users);
    }
    /**
     * Runs getImageURLForUser on each user and calls the outer listener once, after all of them
     * have completed.
     */
    public static void getImageURLForListUser(final List<User> users, final getImageURLListUserListener listener) {
        
        // A null or empty list completes at once, passing back the same reference, which may be
        // null.
        if (users == null || users.size() == 0) {
            // null のときは 完了のコールバックを空で呼ぶ
            listener.onComplete(users);
            return;
        }
        // The size is captured before the loop, so the callbacks compare against the original
        // count.
        final int userNum = users.size();
        
        // それぞれのURLが取れたら見ちゃう
        getImageURLUserListener l = new getImageURLUserListener() {
            // A fresh listener is built for every batch, so this counter is shared only by the
            // users of one call.
            int completed = 0;
            @Override
            public void onComplete(User user) {
                // The count is incremented before the comparison; with three users the third
                // callback makes completed 3 and fires the outer listener once, passing the
                // original list whose User objects were updated in place.
                if (userNum == ++completed) {
                    // 完了したらまとめて返す
                    listener.onComplete(users);
                }
            }
        };
        
        // Each per-user path completes synchronously, so the outer callback fires during the last
        // loop iteration, before this method returns.
        for (User u: users) {
            getImageURLForUser(u, l);
        }
    }
    
    

    
    
    /**
     * @brief   新規ログインのNotificationを表示する
     *
     */
    public static void showLoginNotification() {
        // Returns without showing anything when no controller instance exists.
        GarbevanController garbevan = GarbevanController.getInstance();
        if (garbevan == null)
        {
            return; 
        }
        User currentUser = garbevan.getCurrentUser();
        Context context = garbevan.getAppContext();
        // The platform config chooses between the bundled platform icon and an attempt to use the
        // current user's own icon.
        if (PlatformConfig.getInstance().isUseGarbevanIconOnNotification()) {
            int image_id = R.drawable.pn_notification_garbevan_icon;
            NotificationManager.getInstance().show(
                                                   context.getResources(),
                                                   image_id,
                                                   R.string.PN_LOGIN_Succeed,
                                                   R.string.PN_LOGIN_Welcome_user,
                                                   new Object[]{currentUser.getDisplayname()});
        } else {
            // dicon stays null unless the download succeeds, and image_id holds the default-icon
            // resource used as the fallback.
            Drawable dicon = null;
            int image_id = R.drawable.pn_default_user_icon;
            try
            {
                if (currentUser.getIconUrl() != null) {
                    URL image_url = new URL(currentUser.getIconUrl());
                    // Facebook icons are decoded with BitmapFactory into a BitmapDrawable bound to
                    // the app resources; other URLs go through a URLConnection and
                    // Drawable.createFromStream. Both paths close the stream in finally, even if
                    // decoding throws.
                    if (currentUser.getIconType() == UserIconType.FACEBOOK) {
                        InputStream is = image_url.openStream();
                        try {
                            dicon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
                        } finally {
                            is.close();
                        }
                    } else {
                        URLConnection con = image_url.openConnection();
                        InputStream is = con.getInputStream();
                        try {
                            dicon = Drawable.createFromStream(is, "icon");
                        } finally {
                            is.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a malformed URL, an I/O error or a decode error, is only
                // printed, and the notification is still shown below.
                e.printStackTrace();
            }
            // dicon is null when the user has no icon URL or an exception was caught, so the
            // default icon resource is used.
            if (dicon == null) {
                NotificationManager.getInstance().show(
                                                       context.getResources(),
                                                       image_id,
                                                       R.string.PN_LOGIN_Succeed,
                                                       R.string.PN_LOGIN_Welcome_user,
                                                       new Object[]{currentUser.getDisplayname()});
            } else {
                
                // The Drawable overload of show is used so the downloaded icon appears in place of
                // a resource id.
                NotificationManager.getInstance().show(
                                                       context.getResources(),
                                                       dicon,
                                                       R.string.PN_LOGIN_Succeed,
                                                       R.string.PN_LOGIN_Welcome_user,
                                                       new Object[]{currentUser.getDisplayname()});
                
            }
        }
        
    }

}
