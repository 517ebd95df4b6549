/*
 * Handles one-to-one Smack Message packets. parsentChat sorts each packet: subject 8 carries an
 * online-status body that is posted on the event bus; msgType 9 and 10 are control messages that
 * refresh the blacklist or record a like from the sender; a packet without an id is the server's
 * receipt for a message this client sent; anything else is a new chat message. New messages are
 * stored through Chat, then shown in the open chat screen, counted in the message list or raised
 * as a notification. Results reach the UI through Consts.BUS events and the Chat content URI.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import java.io.IOException;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Friends;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.ChatSendOKEvent;
import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.utils.LangUtil;

import org.jivesoftware.smack.packet.Message;

/**
 * 接收一对一消息
 */
public class RecieveChatPacketDo
{
    private static final String TAG = "RecieveChatPacketDo";

    public static void parsentChat(Message message) throws IOException
    {
        String subject = message.getSubject();
        // The subject is compared with equals, so a null subject takes the normal path, not the
        // online-status branch.
        if (subject == null || !subject.equals("8"))
        {
            if (message.getProperty("msgType") != null)
            {
                // The property is cast to Integer, so a msgType stored as another type throws
                // ClassCastException out of this method.
                int msgType = (Integer) message.getProperty("msgType");
                if (msgType == 9)
                {
                    // 更新黑名单
                    ApiImpl.updateBlackList();
                    return;
                }
                else if (msgType == 10)
                {
                    // 对方喜欢了我
                    String uid = message.getFrom().replaceAll("[@].*$", "");
                    Friends fr = Friends.findByfriendId(uid);
                    if (fr == null)
                    {
                        fr = new Friends();
                        fr.friendId = uid;
                    }

                    // State is a bitmask, and OR-ing in the like-me bit keeps the other bits. The
                    // greeting chat is created only once both like bits are set and the pushed bit
                    // is still clear; setting pushed afterwards stops a repeated like packet from
                    // greeting again.
                    fr.state = fr.state | Friends.getLikeme();
                    if ((fr.state & Friends.getLikeandliked()) == Friends.getLikeandliked() && (fr.state & Friends.getPushed()) != Friends.getPushed())
                    {
                        Chat chat = new Chat();
                        chat.jid = uid;
                        chat.msgType = 0;
                        chat.msg = "给你打了一个招呼";
                        chat.updateMsgList(uid, 1, Enums.ChatType.chat, false, false,"0");

                        fr.state = fr.state | Friends.getPushed();
                    }
                    // Saved on every like packet, which creates the Friends row on first contact.
                    fr.save();
                    return;
                }
            }

            // A missing packet id marks a server receipt. Messages from peers carry ids, which
            // toMeMsg also uses as the duplicate key.
            if (message.getPacketID() == null)
            {
                // 一对一消息回应
                recieveReplyChatMsg(message);
            }
            else
            {
                // 一对一消息接收
                recieveChatMsg(message);
            }
        }
        else
        {
            // 在线状态通知
            String msg = message.getBody();
            Log.i(TAG, msg);
            // The raw body is forwarded unparsed; OnlineUser subscribers interpret it.
            Consts.BUS.post(new OnlineUser(msg));
        }
    }

    /***
     * 一对一消息接收--回执
     */
    private static void recieveReplyChatMsg(Message message)
    {
        Log.e("RecievePacketListener", "一对一消息回应:" + message.getBody() + ";from=" + message.getFrom() + ";to=" + message.getTo() + ";subject=" + message.getSubject());
        // Only receipts whose sender equals the server domain are applied; the rest are just
        // logged.
        if (message.getFrom().equals(IxveraSettings.OPENFIRE_DOMAIN))
        {
            // update chat set sendok=1 where pid=?
            String subject = message.getSubject();

            ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sendok", Enums.MsgState.sendOk.val);
            // With no subject nothing is written: the row update, the pending removal and the
            // event all need the timestamp carried in it.
            if (subject != null)
            {
                // PacketID;timestamp
                String createAt = LangUtil.reg(subject, "[^;]*;(\\d+)", 1);
                values.put("createAt", createAt);
                // The receipt body holds the packet id of the original message, which keys the row
                // update, the pending-map entry and the event.
                String pid = message.getBody();
                cr.update(Chat.CONTENT_URI, values, "pid=?", new String[] { pid });
                XMPPData.peddingMaps.remove(pid);
                Consts.BUS.post(new ChatSendOKEvent(pid, Long.parseLong(createAt)));
            }
        }
    }

    /***
     * 一对一消息接收
     */
    private static void recieveChatMsg(Message message)
    {
        String userId = message.getFrom().replaceAll("[@].*$", "");
        String msg = message.getBody();

        // Null, empty and whitespace-only bodies are logged and discarded.
        if (msg != null && msg.trim().length() > 0)
        {
            // 给自己的消息
            toMeMsg(message, userId);
        }
        else
        {
            Log.e("RecieveChatPacketDo", "------" + "未知消息结构：------" + msg);
        }
    }

    /***
     * 给自己的聊天消息
     */
    private static void toMeMsg(Message message, String fromUserId)
    {
        // A message without msgType is rejected before the duplicate check, so nothing is stored
        // for it.
        if (message.getProperty("msgType") == null)
        {
            Log.e("RecieveChatPacketDo", "== 接收错误消息，没有msgType:" + "body=" + message.getBody() + ";PacketID=" + message.getPacketID());
            return;
        }

        // 通过pid找得到，是重复消息
        Chat chat = ChatDAO.findByPid(message.getPacketID());
        if (chat != null)
        {
            Log.w("RecieveChatPacketDo", "接收重复消息" + message.getBody() + ";PacketID=" + message.getPacketID());
            return;
        }

        chat = new Chat();
        chat.msgType = (Integer) message.getProperty("msgType");
        try
        {
            // A sessionId of the wrong type throws inside the try and falls back to 0, the same as
            // a missing one.
            Object property = message.getProperty("sessionId");
            if (property != null)
            {
                chat.sessionId = (Long) property;
            }
            else
            {
                chat.sessionId = 0L;
            }
        }
        catch (Exception e)
        {
            chat.sessionId = 0L;
        }
        chat.jid = fromUserId;
        chat.pid = message.getPacketID();
        chat.msg = message.getBody();
        String propertyDate = (String) message.getProperty("date");
        // The date property is a string of milliseconds; when it is absent, the local receive time
        // is used.
        chat.createAt = propertyDate == null ? System.currentTimeMillis() : Long.parseLong(propertyDate);
        chat.sendok = Enums.MsgState.receive.val;

        if (chat.msgType == 3 || chat.msgType == 4)
        {
            // 类型3、4的消息转为本地格式
            chat.msg = chat.toLocalMsg();
        }

        // The row is inserted before any UI work, so it already exists when the open screen or the
        // message list reads it.
        chat.insert();

        ComponentName cp = BaseApplication.getTopActivity();
        // Shown inline only when the sender is the current chat partner and the single-chat
        // activity is on top; this branch passes 0 instead of 1 as updateMsgList's second
        // argument.
        if (chat.jid.equals(Datas.CurrentChatUserId) && cp != null && SingleChatActivity_.class.getName().equals(cp.getClassName()))
        {
            // 当前聊天界面打开,直接显示
            chat.updateMsgList(chat.jid, 0, Enums.ChatType.chat, false, false,String.valueOf(chat.sessionId));
            Log.w("RecieveChatPacketDo", "msg in. chat on." + "msg=" + message);
        }
        else
        {
            // 当前聊天界面没有打开
            Msg msg = chat.updateMsgList(chat.jid, 1, Enums.ChatType.chat, false, false,String.valueOf(chat.sessionId));

            if (!BaseApplication.isTopActivity())
            {
                Log.w("RecieveChatPacketDo", "msg in. notification." + "msg=" + message);
                // Example: with unread 3 the text reports 3 messages; with unread 1 it falls back
                // to the chat's own notification text.
                NotificationUtil.chat(chat.jid, msg.nickName, (msg.unread > 1 ? "发来" + msg.unread + "条消息" : chat.getNotification()));
            }
            else
            {
                Log.w("RecieveChatPacketDo", "msg in. other page." + "msg=" + message);
            }
        }

        // Globals are saved before the Chat is posted, so subscribers see the persisted state.
        Globals.save();
        Consts.BUS.post(chat);
    }
}
