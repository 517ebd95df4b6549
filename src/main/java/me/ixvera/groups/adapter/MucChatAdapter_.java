/*
 * Generated subclass that puts MucChatAdapter's thread rules into effect: methods marked for the
 * UI thread are posted to a main-looper Handler, and both loadHttpMucData methods run on
 * BackgroundExecutor. Calls the base class makes to itself, such as reloadLocalData from the
 * background fetch, dispatch to these overrides, so they change threads too. Posted work runs
 * later, after the override has returned.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.event.DelMucEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.groups.events.MucSendOKEvent;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;

public final class MucChatAdapter_ extends MucChatAdapter {
  private Context context_;
  private Handler handler_ = new Handler(Looper.getMainLooper());

  private MucChatAdapter_(Context context) {
    super();
    context_ = context;
    init_();
  }

  /**
   * Returns a new instance on every call; nothing is shared between callers.
   */
  public static MucChatAdapter_ getInstance_(Context context) {
    return new MucChatAdapter_(context);
  }

  /**
   * Injects the stored context into the base class's field.
   */
  private void init_() {
    context = context_;
  }

  /**
   * Swaps in another context after construction.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  @Subscribe
  public void recieveMucChatMsg(final RecieveMuc rec) {
    // The bus calls this on the posting thread; the handler moves the event to the main thread, so
    // the base method runs later.
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.recieveMucChatMsg(rec);
      }
    }
    );
  }

  @Override
  @Subscribe
  public void accChatSendOKEvent(final MucSendOKEvent evt) {
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.accChatSendOKEvent(evt);
      }
    }
    );
  }

  @Override
  @Subscribe
  public void delete(final DelMucEvent chat) {
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.delete(chat);
      }
    }
    );
  }

  @Override
  public void reloadLocalData() {
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.reloadLocalData();
      }
    }
    );
  }

  @Override
  public void append(final Muc muc) {
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.append(muc);
      }
    }
    );
  }

  @Override
  public void updateHttpLoadData(final JSONArray chats, final boolean isTop) {
    handler_.post(new Runnable() {
      @Override
      public void run() {
        MucChatAdapter_.super.updateHttpLoadData(chats, isTop);
      }
    }
    );
  }

  @Override
  public void loadHttpMucData() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          MucChatAdapter_.super.loadHttpMucData();
        } catch (Throwable e) {
          // Any Throwable, including ones the base method does not catch, goes to the default
          // uncaught exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadHttpMucData(final String last, final String prev, final boolean isPrepareQuery) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          MucChatAdapter_.super.loadHttpMucData(last, prev, isPrepareQuery);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

}
