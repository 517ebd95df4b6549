/*
 * Turns intents into calls on SingleChatService. onHandleIntent compares the intent action against
 * one constant per action and passes the matching extra to the superclass method. IntentBuilder_
 * builds those intents: each action method sets the action and its extra on one shared Intent, and
 * start hands it to startService. The action strings and extra keys are the only link between
 * builder and dispatcher, so renaming a value on one side stops delivery without any error.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class SingleChatService_
    extends SingleChatService
{

    /**
     * Each action value equals its method name and is what the dispatcher compares, so it must
     * differ from every other ACTION_ value.
     */
    public final static String ACTION_INIT_XMPP = "initXMPP";
    public final static String ACTION_BLACKLIST = "Blacklist";
    public final static String ACTION_SEND_CHAT_IMAGE = "sendChatImage";
    public final static String ACTION_DO_DISCONNECT = "doDisconnect";
    public final static String ACTION_DO_PING = "doPing";
    public final static String ACTION_SYNC_CONTACT_INFO = "syncContactInfo";
    public final static String ACTION_LIKE_ACTION = "likeAction";
    public final static String ACTION_UPDATE_USER_LOCATION = "updateUserLocation";
    public final static String ACTION_SEND_PACKET = "sendPacket";
    /**
     * Extra keys; USER_ID_EXTRA is shared by Blacklist and likeAction.
     */
    public final static String USER_ID_EXTRA = "userId";
    public final static String IMG_EXTRA = "img";
    public final static String LOCATION_EXTRA = "location";
    public final static String CONTACT_EXTRA = "contact";
    public final static String BASE_EXTRA = "base";

    @Override
    public void onHandleIntent(final Intent intent) {
        // Runs the base method first, which does nothing in SingleChatService, then runs at most
        // one action; an unknown or null action does nothing.
        super.onHandleIntent(intent);
        final String action = intent.getAction();
        if (ACTION_INIT_XMPP.equals(action)) {
            super.initXMPP();
        } else
        if (ACTION_BLACKLIST.equals(action)) {
            // An action with a payload is skipped entirely when the intent has no extras bundle; a
            // bundle that lacks the key passes null to the method.
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                final java.lang.String userIdExtra = extras_.getString(USER_ID_EXTRA);
                super.Blacklist(userIdExtra);
            }
        } else
        if (ACTION_SEND_CHAT_IMAGE.equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                // If IMG_EXTRA holds some other Serializable type, this cast throws
                // ClassCastException.
                final me.ixvera.chatbase.data.ChatImage imgExtra = ((me.ixvera.chatbase.data.ChatImage) extras_.getSerializable(IMG_EXTRA));
                super.sendChatImage(imgExtra);
            }
        } else
        if (ACTION_DO_DISCONNECT.equals(action)) {
            super.doDisconnect();
        } else
        if (ACTION_DO_PING.equals(action)) {
            super.doPing();
        } else
        if (ACTION_SYNC_CONTACT_INFO.equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                final me.ixvera.chatbase.data.Contact contactExtra = ((me.ixvera.chatbase.data.Contact) extras_.getSerializable(CONTACT_EXTRA));
                super.syncContactInfo(contactExtra);
            }
        } else
        if (ACTION_LIKE_ACTION.equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                final java.lang.String userIdExtra = extras_.getString(USER_ID_EXTRA);
                super.likeAction(userIdExtra);
            }
        } else
        if (ACTION_UPDATE_USER_LOCATION.equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                // Location is read with getParcelable, matching how location() stores it, unlike
                // the Serializable payloads.
                final android.location.Location locationExtra = ((android.location.Location) extras_.getParcelable(LOCATION_EXTRA));
                super.updateUserLocation(locationExtra);
            }
        } else
        if (ACTION_SEND_PACKET.equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                final me.ixvera.chatbase.data.Chat baseExtra = ((me.ixvera.chatbase.data.Chat) extras_.getSerializable(BASE_EXTRA));
                super.sendPacket(baseExtra);
            }
        }
    }

    /**
     * Starts a builder; SingleChatService.intent() calls this with the application context.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Same as the Context overload but takes a support Fragment.
     */
    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_ {

        /**
         * context_ is the Context used by start and stop; intent_ is created once and changed by
         * every builder call.
         */
        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, SingleChatService_.class);
        }

        /**
         * getActivity() returns null on a detached fragment, and start or stop would then throw
         * NullPointerException, so the fragment must be attached.
         */
        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super();
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SingleChatService_.class);
        }

        /**
         * Returns the same Intent the builder keeps changing, so later builder calls also change
         * an Intent already returned.
         */
        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set earlier rather than adding to them.
         */
        public SingleChatService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Delivers the intent to the service; the ComponentName comes from startService, which
         * returns null when the service is not found.
         */
        public ComponentName start() {
            return context_.startService(intent_);
        }

        /**
         * Stops the service itself rather than a single action, and returns whether a running
         * service was stopped.
         */
        public boolean stop() {
            return context_.stopService(intent_);
        }

        /**
         * Each action method overwrites the one action while extras accumulate, so chaining two
         * actions delivers only the last, carrying both extras.
         */
        public SingleChatService_.IntentBuilder_ initXMPP() {
            intent_.setAction(ACTION_INIT_XMPP);
            return this;
        }

        /**
         * Blacklist and likeAction both write USER_ID_EXTRA, so the value set last is the one
         * delivered.
         */
        public SingleChatService_.IntentBuilder_ Blacklist(String userId) {
            intent_.setAction(ACTION_BLACKLIST);
            userId(userId);
            return this;
        }

        /**
         * Setting userId alone leaves the action unchanged; it matters only together with an
         * action that reads this key.
         */
        public SingleChatService_.IntentBuilder_ userId(String userId) {
            intent_.putExtra(USER_ID_EXTRA, userId);
            return this;
        }

        public SingleChatService_.IntentBuilder_ sendChatImage(me.ixvera.chatbase.data.ChatImage img) {
            intent_.setAction(ACTION_SEND_CHAT_IMAGE);
            img(img);
            return this;
        }

        public SingleChatService_.IntentBuilder_ img(me.ixvera.chatbase.data.ChatImage img) {
            intent_.putExtra(IMG_EXTRA, img);
            return this;
        }

        /**
         * Takes no extras, so it is dispatched even when the intent has no bundle.
         */
        public SingleChatService_.IntentBuilder_ doDisconnect() {
            intent_.setAction(ACTION_DO_DISCONNECT);
            return this;
        }

        public SingleChatService_.IntentBuilder_ doPing() {
            intent_.setAction(ACTION_DO_PING);
            return this;
        }

        public SingleChatService_.IntentBuilder_ syncContactInfo(me.ixvera.chatbase.data.Contact contact) {
            intent_.setAction(ACTION_SYNC_CONTACT_INFO);
            contact(contact);
            return this;
        }

        public SingleChatService_.IntentBuilder_ contact(me.ixvera.chatbase.data.Contact contact) {
            intent_.putExtra(CONTACT_EXTRA, contact);
            return this;
        }

        public SingleChatService_.IntentBuilder_ likeAction(String userId) {
            intent_.setAction(ACTION_LIKE_ACTION);
            userId(userId);
            return this;
        }

        public SingleChatService_.IntentBuilder_ updateUserLocation(android.location.Location location) {
            intent_.setAction(ACTION_UPDATE_USER_LOCATION);
            location(location);
            return this;
        }

        /**
         * Stored as a Parcelable, which is the form the dispatcher reads back.
         */
        public SingleChatService_.IntentBuilder_ location(android.location.Location location) {
            intent_.putExtra(LOCATION_EXTRA, location);
            return this;
        }

        /**
         * The extra key is base, matching the parameter name of sendPacket in SingleChatService.
         */
        public SingleChatService_.IntentBuilder_ sendPacket(me.ixvera.chatbase.data.Chat base) {
            intent_.setAction(ACTION_SEND_PACKET);
            base(base);
            return this;
        }

        public SingleChatService_.IntentBuilder_ base(me.ixvera.chatbase.data.Chat base) {
            intent_.putExtra(BASE_EXTRA, base);
            return this;
        }

    }

}
