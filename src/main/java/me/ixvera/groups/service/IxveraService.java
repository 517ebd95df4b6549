/*
 * Drives room housekeeping from one timer. onCreate schedules a task that calls doCleanRoom and
 * then a ping through MucChatService. doCleanRoom pulls counts and remaining lifetimes from the
 * server into MucRoom rows, then selects rooms whose endtime has passed and hands each to
 * cleanExpiredMsg. That method leaves the chat room and deletes its media files and database rows.
 * The Timer is static and shared by every instance, while each instance cancels only its own task.
 */
package me.ixvera.groups.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.MucRoomUpstateAllEvent;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.NetUtil;

import org.json.JSONArray;

/**
 * Every 3 minutes it refreshes room state, purges expired rooms and starts a ping that resends
 * pending messages. On start it also requests a reconnect when credentials are set.
 */
@SuppressLint("HandlerLeak")
public class IxveraService extends Service {
    private final static String TAG="IxveraService";


    private static java.util.Timer timer = new java.util.Timer();

    // This instance's task, cancelled in onDestroy.
    private TimerTask task;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    public  void doCleanRoom(){
        // The server refresh runs only when NetUtil reports Wi-Fi and isTopActivity is true;
        // otherwise the stored endtimes are used unchanged.
        if(NetUtil.isWIFIConnectivity()&& BaseApplication.isTopActivity()){
            try{
                Log.e(TAG,"wifi可用，应用在可用状态更新房间状态！。。。");
                String res=HttpUtil.post("upstate.jspx","",false);
                // Length above 2 skips an empty "[]" reply before parsing.
                if(res!=null&&res.length()>2){
                    JSONArray array=new JSONArray(res);
                    for(int i=0;i<array.length();i++){
                        // Each row holds up count, down count, remaining milliseconds and room id
                        // at indexes 0 to 3. E.g. a value of 60000 at time T sets endtime to
                        // T+60000, so the room expires a minute later.
                        JSONArray row=array.getJSONArray(i);
                        MucRoom room=MucRoom.findByRoomId(row.getString(3));
                        if(room!=null){
                            room.upnum=row.getInt(0);
                            room.downnum=row.getInt(1);
                            room.endtime=row.getLong(2)+System.currentTimeMillis();
                            room.update();
                        }
                    }
                    // Posted once after all rows, whether or not any room matched.
                    Consts.BUS.post(new MucRoomUpstateAllEvent());
                }
            }
            catch(Exception ee){
                Log.e(TAG,"更新房间状态失败！");
            }
        }

        List<MucRoom> list=DataUtils.list(MucRoom.class,null,"endtime<"+System.currentTimeMillis());
        if(list!=null){
            // size() > 1 means new rooms are fetched only when at least two rooms have expired; a
            // single expired room is only cleaned.
            if(list.size()>1&& BaseApplication.isTopActivity()){//有多个房间过期时下载新房间
                try{
                    if(NetUtil.isWIFIConnectivity()){
                        Log.i(TAG,"有房间过期，清理并补充，且应用在用状态！WIFI可用");
                        MucRoomUtil.downNewRooms();
                    }
                    else
                        Log.i(TAG,"有房间过期，WIFI不可用，不补充");
                }
                catch(Exception ee){
                    ee.printStackTrace();
                    Log.e(TAG,"获取新房间失败！");
                }

            }
            for(MucRoom room:list){
                // Rows chosen by the query pass this recheck unless the system clock has moved
                // back.
                if(room.endtime<System.currentTimeMillis()){
                    Log.e(TAG,"！房间已过期：endtime="+room.endtime+";current="+System.currentTimeMillis()+";"+(System.currentTimeMillis()-room.endtime));
                    cleanExpiredMsg(room.roomId);
                }
            }
        }

    }

    /**
     * The order matters: the room is quit first, then media files are deleted while the Muc rows
     * that list their paths still exist. Next the Muc and MucRoom rows go, and last the muc chat
     * rows in Msg whose room is gone.
     */
    public static void cleanExpiredMsg(String roomId){
        // Removes one first entry per call, and only while the list holds more than ten.
        if(MucChatService.lists.size()>10)
            MucChatService.lists.removeFirst();

        Log.e(TAG, "！！！！！房间已过期：" + roomId);
        MucChatService.intent().doQuitXmppRoom(roomId).start();
        //        清理muc表中该mucid的消息，删除房间记录，同时删除本地资源;
        try{
            // Only rows with msgType 3 or 4 are scanned; their msg text may hold several lines,
            // each checked as a path.
            List<Muc> list=DataUtils.list(Muc.class,null,"jid=? and (msgType=3 or msgType=4)",roomId);
            if(list!=null){
                for(Muc muc:list){
                    if(muc.msg!=null)
                    {
                        String[] arr=muc.msg.split("\n");
                        for(String line:arr){
                            // A line such as "/sdcard/pic.jpg" that lacks the package name is left
                            // alone.
                            if(line.startsWith("/")&&line.indexOf(BaseApplication.APP_PACKAGE_NAME)>0){//本地文件路径
                                File file=new File(line);
                                // The canonical path is checked again, so a line whose ".." or
                                // symlinks resolve elsewhere is not deleted.
                                if(isAppResource(file)&&file.exists()){
                                    file.delete();
                                    Log.e(TAG,"删除过期资源:"+file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
            ContentResolver cr=BaseApplication.getAppContext().getContentResolver();
            cr.delete(Muc.CONTENT_URI, "jid=?", new String[]{roomId});
            cr.delete(MucRoom.CONTENT_URI,"roomId=?",new String[]{roomId});
            //           删除msg表统一聊天 消息
            DataUtils.exec("delete from Msg where chatType="+Enums.ChatType.muc.val+" and roomId not in (select roomId from MucRoom)");
        }
        catch (Exception e1){
            e1.printStackTrace();
        }

    }

    /**
     * indexOf > 0 needs the package name after the first character; a path that cannot be resolved
     * counts as not an app file.
     */
    private static boolean isAppResource(File file){
        try{
            return file.getCanonicalPath().indexOf(BaseApplication.APP_PACKAGE_NAME)>0;
        }
        catch (IOException e){
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "----IxveraService on created.清理过期房间消息，检查重发消息。-");

        task = new TimerTask() {
            @Override
            public void run() {

                //执行该线程的更新任务，3分钟做一次。
                doCleanRoom();
                MucChatService.intent().doPing().start();

            }
        };

        // The first run is immediate, then every 180000 ms, e.g. at 0, 180 and 360 s. schedule
        // uses fixed delay, so a slow cleanup pushes later runs back.
        timer.schedule(task, 0, 1000 * 60 * 3);

        //尝试重连
        if(Globals.userId!=null&&Globals.password!=null) MucChatService.intent().doReconnect().start();


    }

    @Override
    public void onDestroy() {
        // The static timer keeps running; if the service is created again, a new task is added to
        // that same timer.
        task.cancel();
        super.onDestroy();
    }
}
