/*
 * Builds and opens the Umeng social share panel for the app or for one room. getController creates
 * a share service, removes SMS and email, and gives each supported platform the same image, title
 * and text-plus-URL content, along with single sign-on handlers. The two getUMSocialService
 * overloads choose the URL and texts and add the WeChat Circle target. As a bean, UMShare receives
 * its Activity, and init must be called with a room before open, because open uses the service
 * that init stores.
 */
package me.ixvera.groups.view;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.DoubanShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.HttpUtil;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UMShare {

    /**
     * Injected as the root context when the bean is created; init and open both pass it to the
     * library.
     */
    @RootContext public Activity activity;

    public UMSocialService mController;

    public void init(MucRoom room){
        mController = getUMSocialService(activity, room.description, room.roomId);
    }

    public void open(){
        // Needs init to have run; until then mController is null.
        mController.openShare(activity, false);
    }

    /**
     * 获取分享服务
     * @param context 上下文
     * @return 分享服务
     */
    public static UMSocialService getController(Activity context,String url, String tit, String cnt){
        final UMSocialService mc = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

        mc.getConfig().removePlatform( SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        UMImage ui = new UMImage(
        		BaseApplication.context,
        		"http://img2.ph.126.net/Kc0ezbjsxWkwIE008sjYLw==/85005443066677496.png");
        ui.setTitle(tit);
        mc.setShareMedia(ui);
        //QQ
        mc.getConfig().supportQQPlatform(context, IxveraSettings.qq_openid_id, IxveraSettings.qq_openid_key, url);
        // Service-wide text. The per-platform contents below append the URL directly to it, so
        // text abc and URL u give abcu with nothing in between.
        mc.setShareContent(cnt);
        //腾讯
        TencentWbShareContent web = new TencentWbShareContent();
        web.setShareContent(cnt + url);
        web.setShareImage(ui);
        mc.setShareMedia(web);
        //新浪
        SinaShareContent sina = new SinaShareContent();
        sina.setShareContent(cnt + url);
        sina.setShareImage(ui);
        mc.setShareMedia(sina);
        //人人
        RenrenShareContent renren = new RenrenShareContent();
        renren.setShareContent(cnt+url);
        renren.setShareImage(ui);
        mc.setShareMedia(renren);
        //豆瓣
        DoubanShareContent dou = new DoubanShareContent();
        dou.setShareContent(cnt+url);
        mc.setShareMedia(dou);

        //微信
        UMWXHandler wxHandler = mc.getConfig().supportWXPlatform(context, "WX_APP_ID_PLACEHOLDER", url);
        wxHandler.setWXTitle(tit);

        mc.getConfig().setSsoHandler(new com.umeng.socialize.sso.SinaSsoHandler());

        // 设置QQ空间 分享内容
        mc.getConfig().setSsoHandler(new com.umeng.socialize.sso.QZoneSsoHandler(context));

        // 设置腾讯微博 分享内容
        mc.getConfig().setSsoHandler(new com.umeng.socialize.sso.TencentWBSsoHandler());

        return mc;
    }

    public static UMSocialService getUMSocialService(Activity context){
        String url = getShareURL();
        UMSocialService mController = getController(context,
        		url,
                "闪族,最刺激最肆无忌惮的社区","闪族,最刺激最肆无忌惮的社区");
        UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(context, "WX_APP_ID_PLACEHOLDER", url);
        wxCircleHandler.setCircleTitle("我正在闪族，你也加入吧，释放你内心的野兽……");
        return mController;
    }

    public static UMSocialService getUMSocialService(Activity context, String descript, String roomId){
        String url = getShareURL();
        String rx = "name=" + roomId;
        // Adds the room as a name parameter, joined with ? or & depending on whether the URL
        // already has a query. Room 42 gives the share URL plus ?name=42, and a null roomId gives
        // name=null.
        if(url.indexOf("?") < 0){
        	url += "?"+rx;
        }
        else
        	url += "&"+rx;
        UMSocialService mController =
        		getController(context, url,
                "火爆“" + descript +"”族，就等你来！",
                "闪族，最刺激最肆无忌惮的群聊，最激动人心炙手可热的话题");
        // The WeChat Circle target is added with the same room URL, so its link also carries the
        // name parameter.
        UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(context, "WX_APP_ID_PLACEHOLDER", url);
        wxCircleHandler.setCircleTitle("闪族，最刺激最肆无忌惮的群聊，最激动人心炙手可热的话题");
        return mController;
    }
    
    public static final String getShareURL(){
        return "http://" + HttpUtil.ip_api + "/mask/shanzu/softfile.3g.qq.com/wxshare.jspx";
    }

}
