/*
 * Wraps PrefectureActivity. Before the parent's onCreate it reads the PrefectureNum,
 * PrefectureName and to extras and creates the UMShare bean. It then sets the prefecture_activity
 * layout, whose view change binds the title and room list, hooks the back and create buttons and
 * calls afterViews. Replacing the intent later re-reads the extras only.
 */
package me.ixvera.groups.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import me.ixvera.groups.R;
import me.ixvera.groups.view.MucRoomList;
import me.ixvera.groups.view.UMShare_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrefectureActivity_
    extends PrefectureActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String PREFECTURE_NUM_EXTRA = "PrefectureNum";
    public final static String PREFECTURE_NAME_EXTRA = "PrefectureName";
    public final static String TO_EXTRA = "to";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.prefecture_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate and well before afterViews, which puts
        // PrefectureName in the title and PrefectureNum in the room list.
        injectExtras_();
        umShare = UMShare_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        prefecture_rooms = ((MucRoomList) hasViews.findViewById(R.id.prefecture_rooms));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PrefectureActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_create);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PrefectureActivity_.this.btn_create();
                    }

                }
                );
            }
        }
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null for an intent with no extras, in which case all three fields stay
        // unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked on its own. An absent key leaves that field at its earlier
            // value, which is null on first creation.
            if (extras_.containsKey(PREFECTURE_NUM_EXTRA)) {
                PrefectureNum = extras_.getString(PREFECTURE_NUM_EXTRA);
            }
            if (extras_.containsKey(PREFECTURE_NAME_EXTRA)) {
                PrefectureName = extras_.getString(PREFECTURE_NAME_EXTRA);
            }
            if (extras_.containsKey(TO_EXTRA)) {
                to = extras_.getString(TO_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields change here; afterViews is not run again, so the title and room list
        // keep the values they got at creation.
        injectExtras_();
    }

}
