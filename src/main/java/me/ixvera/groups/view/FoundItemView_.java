/*
 * Builds FoundItemView's contents from R.layout.found_grideview_item and binds its three @ViewById
 * fields. Each constructor registers the instance with its own notifier. onFinishInflate inflates
 * the layout once and fires that notifier, which calls onViewChanged to look up founditem, icon
 * and describe. The build factories call onFinishInflate themselves, so instances created in code
 * have their views bound before buildView is used.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.ixvera.groups.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FoundItemView_
    extends FoundItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes a second onFinishInflate call, for example after XML inflation, skip adding the layout
     * again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FoundItemView_(Context context) {
        super(context);
        init_();
    }

    public FoundItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static FoundItemView build(Context context) {
        FoundItemView_ instance = new FoundItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.found_grideview_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only while registering and then restores the previous
        // one, so the listener is tied to this object's notifier alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FoundItemView build(Context context, AttributeSet attrs) {
        FoundItemView_ instance = new FoundItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        founditem = ((LinearLayout) hasViews.findViewById(R.id.founditem));
        icon = ((ImageView) hasViews.findViewById(R.id.icon));
        describe = ((TextView) hasViews.findViewById(R.id.describe));
    }

}
