/*
 * Routes commands to the chat service through intents. Static factories hand out a fluent builder
 * that stamps an action string and typed extras onto an explicit intent for this class. When the
 * intent arrives, onHandleIntent matches its action against the same constants, reads the extras
 * back under the same keys and calls the matching method of the parent service. The action
 * constants and extra keys are the contract between both sides, so renaming one on only one side
 * makes the call silently do nothing. Callers build with intent(...), pick one action method,
 * optionally add flags, and then call start(); stop() asks the system to stop the service.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.ixvera.chatbase.data.Muc;

/**
 * The builder targets this subclass, not the parent, so only intents addressed here go through the
 * dispatch below; the parent keeps the real work.
 */
public final class MucChatService_
        extends MucChatService
{
    /**
     * Action names are plain strings compared with equals against Intent.getAction(). Each must
     * stay distinct, because the first matching branch in the dispatch chain wins and the rest are
     * never checked.
     */
    public static final String ACTION_KICK_PARTICIPANT = "kickParticipant";
    
    /**
     * ROOM_ID_EXTRA and USER_ID_EXTRA are shared by the kick, tick and up/down actions, so the
     * same builder setters roomId() and userId() feed all three.
     */
    public static final String ROOM_ID_EXTRA = "roomId";
    public static final String USER_ID_EXTRA = "userId";
    public static final String ACTION_DO_PING = "doPing";
    public static final String ACTION_DO_DOWN_ROOMS = "doDownRooms";
    
    public static final String ACTION_MUC_ACTION_UP_DOWN = "mucActionUpDown";
    public static final String ACTION_DO_QUIT_XMPP_ROOM = "doQuitXmppRoom";
    public static final String ACTION_MUC_ACTION_TICK = "mucActionTick";
    public static final String ACTION_ENTER_ROOM = "enterRoom";
    public static final String ACTION_DO_RECONNECT = "doReconnect";
    public static final String  ACTION_SEND_PACKET = "sendPacket";
    public static final String  ACTION_UPDATE_USER_LOCATION = "updateUserLocation";
    public static final String  ACTION_DO_WATCH_MUC_MSG_CHANGE = "doWatchMucMsgChange";
    public static final String  ACTION_DO_DISCONNECT = "doDisconnect";
    
    public static final String   ACTION_PHOTO_ACTION_REFRESH = "PhotoActionRefresh";
    public static final String  ACTION_DO_ENTER_SELF_ROOM = "doEnterSelfRoom";
    
    public static final String   ACTION_PLAY = "play";

    /**
     * Each extra key is written by one builder setter and read under the same name by the dispatch
     * branch that needs it.
     */
    public static final String ROOM_EXTRA = "room";

    public static final String NUM_EXTRA = "num";

    public static final String BASE_EXTRA = "base";

    public static final String ROOM_NAME_EXTRA = "roomName";

    public static final String   AUDIO_FILE_EXTRA = "audioFile";
    public static final String LOCATION_EXTRA = "location";

    /**
     * Nothing is sent yet; the returned builder only collects the action and extras until start()
     * is called.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context) ;
    }

    /**
     * For support fragments; the builder takes its context from the fragment's activity.
     */
    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment) ;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The parent's handler runs first for every intent, before and regardless of which action
        // matches.
        super.onHandleIntent(intent);
        // A null action, such as an intent built without any action method, matches no branch,
        // because the constants are the receivers of equals.
        final String action = intent.getAction();
        if (ACTION_DO_PING.equals(action)) {
            super.doPing();
        } else {
            if (ACTION_DO_QUIT_XMPP_ROOM.equals(action)) {
                // getExtras returns null when the intent carries no extras; the quit is then
                // skipped entirely rather than called with null. A bundle that lacks the key still
                // yields a null room.
                final Bundle extras_ = intent.getExtras();
                if (extras_!= null) {
                    final String room = extras_.getString(ROOM_EXTRA);
                    super.doQuitXmppRoom(room);
                }
            } else {
                if (ACTION_UPDATE_USER_LOCATION.equals(action)) {
                    final Bundle extras_ = intent.getExtras();
                    if (extras_!= null) {
                        // Location travels as a Parcelable and is read with getParcelable,
                        // matching the builder's putExtra overload.
                        final Location location = ((Location) (extras_.getParcelable(LOCATION_EXTRA)));
                        super.updateUserLocation(location);
                    }
                } else {
                    if (ACTION_KICK_PARTICIPANT.equals(action)) {
                        final Bundle extras_ = intent.getExtras();
                        if (extras_!= null) {
                            // Both ids come from one bundle; a missing key gives null for that id,
                            // but the call is still made.
                            final String roomId = extras_.getString(ROOM_ID_EXTRA);
                            final String userId = extras_.getString(USER_ID_EXTRA);
                            super.kickParticipant(roomId, userId);
                        }
                    } else {
                        if (ACTION_MUC_ACTION_TICK.equals(action)) {
                            final Bundle extras_ = intent.getExtras();
                            if (extras_!= null) {
                                final String roomId = extras_.getString(ROOM_ID_EXTRA);
                                final String userId = extras_.getString(USER_ID_EXTRA);
                                super.mucActionTick(roomId, userId);
                            }
                        } else {
                            if (ACTION_ENTER_ROOM.equals(action)) {
                                final Bundle extras_ = intent.getExtras();
                                if (extras_!= null) {
                                    final String roomName = extras_.getString(ROOM_NAME_EXTRA);
                                    super.enterRoom(roomName);
                                }
                            } else {
                                if (ACTION_DO_RECONNECT.equals(action)) {
                                    // Actions without arguments call straight through and never
                                    // look at extras.
                                    super.doReconnect();
                                } else {
                                    if (ACTION_PHOTO_ACTION_REFRESH.equals(action)) {
                                        super.PhotoActionRefresh();
                                    } else {
                                        if (ACTION_DO_DISCONNECT.equals(action)) {
                                            super.doDisconnect();
                                        } else {
                                            if (ACTION_PLAY.equals(action)) {
                                                final Bundle extras_ = intent.getExtras();
                                                if (extras_!= null) {
                                                    final String audioFile = extras_.getString(AUDIO_FILE_EXTRA);
                                                    super.play(audioFile);
                                                }
                                            } else {
                                                if (ACTION_DO_ENTER_SELF_ROOM.equals(action)) {
                                                    super.doEnterSelfRoom();
                                                } else {
                                                    if (ACTION_MUC_ACTION_UP_DOWN.equals(action)) {
                                                        final Bundle extras_ = intent.getExtras();
                                                        if (extras_!= null) {
                                                            final String roomId = extras_.getString(ROOM_ID_EXTRA);
                                                            // getInt returns 0 when the key is missing, so an
                                                            // up/down intent without num still calls
                                                            // mucActionUpDown, with 0.
                                                            final int num = extras_.getInt(NUM_EXTRA);
                                                            super.mucActionUpDown(roomId, num);
                                                        }
                                                    } else {
                                                        if (ACTION_DO_DOWN_ROOMS.equals(action)) {
                                                            super.doDownRooms();
                                                        } else {
                                                            if (ACTION_SEND_PACKET.equals(action)) {
                                                                final Bundle extras_ = intent.getExtras();
                                                                if (extras_!= null) {
                                                                    // Muc is read with getSerializable and cast, so it
                                                                    // must stay serializable for the builder's putExtra
                                                                    // to round-trip it.
                                                                    final Muc base = ((Muc) (extras_.getSerializable(BASE_EXTRA)));
                                                                    super.sendPacket(base);
                                                                }
                                                            } else {
                                                                // An action that matches none of the constants falls
                                                                // out of the chain here, and only the parent's
                                                                // handler has run.
                                                                if (ACTION_DO_WATCH_MUC_MSG_CHANGE.equals(action)) {
                                                                    super.doWatchMucMsgChange();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fluent builder around one explicit Intent: every setter changes that intent and returns
     * this. setAction replaces any earlier action while extras accumulate, so chaining two action
     * methods keeps only the last action but both sets of extras.
     */
    public static class IntentBuilder_ {

        private Context context_;
        /**
         * The single intent that all setters write to; get() returns this same object, so later
         * setter calls still change an intent already handed out.
         */
        private final Intent intent_;
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MucChatService_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            // The fragment must be attached when the builder is made, since getActivity supplies
            // the context for the intent and for start()/stop().
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, MucChatService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public MucChatService_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier instead of adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public ComponentName start() {
            // Sends the intent as built; per the Android API the result is null when no matching
            // service exists.
            return context_.startService(intent_);
        }

        public boolean stop() {
            // Returns whether a running service was asked to stop.
            return context_.stopService(intent_);
        }

        public MucChatService_.IntentBuilder_ doPing() {
            intent_.setAction(ACTION_DO_PING);
            return this;
        }

        /**
         * Sets the action and the room extra together, so callers need no separate room() call.
         */
        public MucChatService_.IntentBuilder_ doQuitXmppRoom(String room) {
            intent_.setAction(ACTION_DO_QUIT_XMPP_ROOM);
            room(room);
            return this;
        }

        /**
         * The bare extra setters can also follow an action method to overwrite its argument,
         * because putExtra replaces an existing key.
         */
        public MucChatService_.IntentBuilder_ room(String room) {
            intent_.putExtra(ROOM_EXTRA, room);
            return this;
        }

        public MucChatService_.IntentBuilder_ updateUserLocation(Location location) {
            intent_.setAction(ACTION_UPDATE_USER_LOCATION);
            location(location);
            return this;
        }

        public MucChatService_.IntentBuilder_ location(Location location) {
            intent_.putExtra(LOCATION_EXTRA, location);
            return this;
        }

        /**
         * Writes both keys that the kick branch reads; the tick action below reuses the same two
         * keys.
         */
        public MucChatService_.IntentBuilder_ kickParticipant(String roomId, String userId) {
            intent_.setAction(ACTION_KICK_PARTICIPANT);
            roomId(roomId);
            userId(userId);
            return this;
        }

        public MucChatService_.IntentBuilder_ roomId(String roomId) {
            intent_.putExtra(ROOM_ID_EXTRA, roomId);
            return this;
        }

        public MucChatService_.IntentBuilder_ userId(String userId) {
            intent_.putExtra(USER_ID_EXTRA, userId);
            return this;
        }

        public MucChatService_.IntentBuilder_ mucActionTick(String roomId, String userId) {
            intent_.setAction(ACTION_MUC_ACTION_TICK);
            roomId(roomId);
            userId(userId);
            return this;
        }

        /**
         * Room name uses its own key, separate from ROOM_EXTRA, which is read only by the quit
         * branch.
         */
        public MucChatService_.IntentBuilder_ enterRoom(String roomName) {
            intent_.setAction(ACTION_ENTER_ROOM);
            roomName(roomName);
            return this;
        }

        public MucChatService_.IntentBuilder_ roomName(String roomName) {
            intent_.putExtra(ROOM_NAME_EXTRA, roomName);
            return this;
        }

        public MucChatService_.IntentBuilder_ doReconnect() {
            intent_.setAction(ACTION_DO_RECONNECT);
            return this;
        }
        
        public MucChatService_.IntentBuilder_ PhotoActionRefresh() {
            intent_.setAction(ACTION_PHOTO_ACTION_REFRESH);
            return this;
        }

        public MucChatService_.IntentBuilder_ doDisconnect() {
            intent_.setAction(ACTION_DO_DISCONNECT);
            return this;
        }

        public MucChatService_.IntentBuilder_ play(String audioFile) {
            intent_.setAction(ACTION_PLAY);
            audioFile(audioFile);
            return this;
        }

        public MucChatService_.IntentBuilder_ audioFile(String audioFile) {
            intent_.putExtra(AUDIO_FILE_EXTRA, audioFile);
            return this;
        }

        public MucChatService_.IntentBuilder_ doEnterSelfRoom() {
            intent_.setAction(ACTION_DO_ENTER_SELF_ROOM);
            return this;
        }

        /**
         * Writes both roomId and num. Building this action without num() would make the service
         * read 0.
         */
        public MucChatService_.IntentBuilder_ mucActionUpDown(String roomId, int num) {
            intent_.setAction(ACTION_MUC_ACTION_UP_DOWN);
            roomId(roomId);
            num(num);
            return this;
        }

        public MucChatService_.IntentBuilder_ num(int num) {
            intent_.putExtra(NUM_EXTRA, num);
            return this;
        }

        public MucChatService_.IntentBuilder_ doDownRooms() {
            intent_.setAction(ACTION_DO_DOWN_ROOMS);
            return this;
        }

        /**
         * The Muc object is stored under BASE_EXTRA and read back with getSerializable on the
         * service side.
         */
        public MucChatService_.IntentBuilder_ sendPacket(Muc base) {
            intent_.setAction(ACTION_SEND_PACKET);
            base(base);
            return this;
        }

        public MucChatService_.IntentBuilder_ base(Muc base) {
            intent_.putExtra(BASE_EXTRA, base);
            return this;
        }

        public MucChatService_.IntentBuilder_ doWatchMucMsgChange() {
            intent_.setAction(ACTION_DO_WATCH_MUC_MSG_CHANGE);
            return this;
        }

    }

}
