/*
 * Shows a friend's head image and name from the friendinfo layout; the annotation on buildView
 * means the filling is done on the UI thread.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import me.ixvera.chatbase.Consts;
import me.ixvera.groups.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.friendinfo)
public class MyFriendView extends RelativeLayout {

    @ViewById ImageView img;
    @ViewById TextView name;

    public MyFriendView(Context context) {
        super(context);
    }

    public MyFriendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public void buildView(String userId, String userName){
        // With neither id nor name, only the default nickname is set and the image is left as it
        // was.
        if(userId ==null && userName == null) {
            name.setText(Consts.DEFAULT_NICKNAME);
            return;
        }
        String  url = Consts.getUserHead(userId);
        ImageLoader.getInstance().displayImage(url, img);
        // A null or blank name leaves the text unchanged, so a reused view keeps its earlier name.
        if(userName != null && userName.trim().length() >0){
            name.setText(userName);
        }
    }
}
