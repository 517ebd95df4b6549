/*
 * Creates the singleton adapter on first request, binding it to the application context and
 * running its data load. Bus events are posted onto the main looper before the parent handler
 * runs.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.BlackListUpdate;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BlackListAdapter_ extends BlackListAdapter {
  private Context context_;
  private static BlackListAdapter_ instance_;
  private Handler handler_ = new Handler(Looper.getMainLooper());

  private BlackListAdapter_(Context context) {
      context_ = context;
  }

  public static BlackListAdapter_ getInstance_(Context context) {
      if (instance_ == null) {
    	  // The view-change notifier is cleared while the instance is built and then restored, so
    	  // construction registers nothing with the caller's notifier.
    	  OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
          // The application context keeps the long-lived singleton from holding an activity.
          instance_ = new BlackListAdapter_(context.getApplicationContext());
          instance_.init_();
          OnViewChangedNotifier.replaceNotifier(previousNotifier);
      }
      return instance_;
  }

  private void init_() {
      context = context_;
      initData();
  }

  @Override
  @Subscribe
  public void blackListUpdate(final BlackListUpdate blackListUpdate) {
      handler_.post(new Runnable() {
          @Override
          public void run() {
              BlackListAdapter_.super.blackListUpdate(blackListUpdate);
          }
      }
      );
  }

}
