/*
 * Feeds a grid with one square, center-cropped avatar per online user id. init copies
 * Datas.OnLineUserlist into datas, builds the disk-caching options that getView passes to
 * ImageLoader, registers on Consts.BUS and asks MucChatService to refresh online users. Each
 * OnlineUser event then rebuilds datas from the same shared list and redraws. init must run before
 * views are bound so options is set, and onDestroy undoes the bus registration.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.service.MucChatService;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class PhotoWallAdapter extends BaseAdapter {

    /**
     * User ids in display order; the view at position i shows datas.get(i), and getCount is its
     * size.
     */
    public LinkedList<String> datas = new LinkedList<String>();


    @RootContext
    Context context;

    @Override
    public int getCount() {
        return datas.size();
    }


    @Override
    public Object getItem(int i) {
         return null;
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ImageView imageview;
        // A view is built only when there is none to recycle; recycled views keep their size, crop
        // mode and 12-pixel left padding.
        if (convertView == null) {
            imageview = new ImageView(context);
            imageview.setLayoutParams(new AbsListView.LayoutParams(Consts.wallUserHeadWidth, Consts.wallUserHeadWidth));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageview.setPadding(12, 0, 0, 0);
        } else {
            imageview = (ImageView) convertView;
            imageview.destroyDrawingCache();
        }


        String userid = datas.get(position);
        String url = Consts.getUserHead(userid);
        ImageLoader.getInstance().displayImage(url, imageview, options);
        // The tag is reset on every bind, so a recycled view always carries the id of the user it
        // now shows.
        imageview.setTag("wallimg_" + userid);


        return imageview;

    }

    public void init() {
        for(String userid : Datas.OnLineUserlist)  datas.add(userid) ;

        Consts.BUS.register(this);

        //图片缓存类配置
        options = new DisplayImageOptions.Builder()
                .delayBeforeLoading(0)
                .cacheOnDisc(true)
                .build();

        //发送刷新在线用户的请求
        MucChatService.intent().PhotoActionRefresh().start();
    }

    private DisplayImageOptions options;
    public void onDestroy() {
        Consts.BUS.unregister(this);
    }

    @Subscribe
    @UiThread
    public void OnOnlineUser(OnlineUser oo) {
        // Clears and refills rather than merging, so users gone from the shared list vanish from
        // the grid.
        datas.clear();
        for(String userid : Datas.OnLineUserlist)  datas.add(userid) ;

        notifyDataSetChanged();
    }
}
