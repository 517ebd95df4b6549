/*
 * Turns an incoming group message packet into a Muc record. The sender's user id comes from the
 * userId property, while the packet's from address names the room. Echoes of this user's own
 * messages are marked sent and cleared from the pending map. Kick notices (msgType 5) delete local
 * data and post a KickingEvent without saving. All other messages are posted as RecieveMuc and
 * then saved with intentSave.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import java.io.IOException;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.KickingEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.chatbase.utils.DataUtils;

import org.jivesoftware.smack.packet.Message;

/**
 * 接收群消息
 */
public class RecieveMucPacketDo
{
    public static void parsentMucRoomRecieve(Message message) throws IOException
    {
        String from = (String) message.getProperty("userId");
        String toJid = message.getTo();
        Object msgType = message.getProperty("msgType");

        // Without msgType the packet is only logged and dropped.
        if (msgType == null)
        {
            Log.i("RecievePacketListener", "接收圈子消息,消息格式有误。【msgType】为空;from=" + message.getFrom() + ";" + "body=" + message.getBody() + ";to=" + toJid + ";" + "PacketID=" + message.getPacketID());
            return;
        }

        Muc muc = new Muc();
        muc.msgType = (Integer) msgType;
        muc.pid = message.getPacketID();
        muc.msg = message.getBody();
        Object date = message.getProperty("date");
        if (date != null)
        {
            // Any failure, including a date property that is not a String, falls back to the local
            // time.
            try
            {
                muc.createAt = Long.parseLong((String) date);
            }
            catch (Exception e)
            {
                muc.createAt = System.currentTimeMillis();
            }
        }
        else
        {
            muc.createAt = System.currentTimeMillis();
        }
        // A null userId property makes equals false, so the packet is treated as another member's.
        if (Globals.userId.equals(from))
        {
            muc.sendok = Enums.MsgState.sendOk.val;

            // 自己发出的消息已回传，移除待确认记录
            XMPPData.peddingMaps.remove(muc.pid);
        }
        else
        {
            muc.jid = message.getFrom().replaceAll("[@].*$", "");
            // In a kick notice the body holds the kicked user's id, which both deletes below use.
            if (muc.msgType == 5)
            {
                // 如果是自己则 删除房间
                if (Globals.userId.equals(muc.msg))
                {
                    MucRoom room = MucRoomDAO.findByRoomId(muc.jid);
                    if (room != null)
                    {
                        room.delete();
                    }
                }

                // 有人被踢出圈子，将其消息全部删除
                DataUtils.exec("delete from Muc where jid=? and userId=?", muc.jid, muc.msg);

                Consts.BUS.post(new KickingEvent(muc.jid, muc.msg));
                return;
            }

            muc.sendok = Enums.MsgState.receive.val;
            muc.userId = from;
            muc.nickName = (String) message.getProperty("nick");

            // The event is posted before intentSave runs on the line after this branch.
            Consts.BUS.post(new RecieveMuc(muc));
        }

        muc.intentSave(true);
    }
}
