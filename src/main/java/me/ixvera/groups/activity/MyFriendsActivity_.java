/*
 * Wraps MyFriendsActivity. onCreate registers for view callbacks and creates the friend-list and
 * black-list adapters before the parent's onCreate, then sets the layout_myfriends layout. The
 * resulting onViewChanged binds the title, back button, avatar and share row, wires clicks on the
 * last three and calls afterViews.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.BlackListAdapter_;
import me.ixvera.groups.adapter.MyFriendBaseAdapter_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyFriendsActivity_
    extends MyFriendsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here, after the notifier swap is undone, still triggers onViewChanged
        // through the notifier field.
        setContentView(R.layout.layout_myfriends);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are assigned before super.onCreate, well before afterViews runs.
        adapter = MyFriendBaseAdapter_.getInstance_(this);
        blackListadapter = BlackListAdapter_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies after the parent call, so views from the new content are present
        // when onViewChanged looks them up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        // btn_back is both kept as a field and given a click handler below.
        btn_back = ((ImageView) hasViews.findViewById(R.id.btn_back));
        img_avatar = ((RoundCornerAvatar) hasViews.findViewById(R.id.img_avatar));
        fr_shared_to_other = ((RelativeLayout) hasViews.findViewById(R.id.fr_shared_to_other));
        {
            // img_avatar is looked up a second time for its click hook; the lookup returns the
            // same view the field above holds.
            View view = hasViews.findViewById(R.id.img_avatar);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyFriendsActivity_.this.img_avatar();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.fr_shared_to_other);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyFriendsActivity_.this.fr_shared_to_other();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyFriendsActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        // afterViews sees all four fields and the three click handlers already set.
        afterViews();
    }

}
