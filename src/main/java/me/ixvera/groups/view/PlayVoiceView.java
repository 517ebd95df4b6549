/*
 * Shows a room's voice clip as a play button, a duration label and a progress bar. buildView must
 * run first: it stores the room, prepares the decoder callback and registers with the event bus. A
 * tap then decodes room.endAudio in the background, the callback's step and stop drive showProcess
 * and hideProcess, and AudioEvents from the bus switch the button icon.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranex.speex.encode.SpeexDecoder;
import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.groups.R;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.play_voice)
public class PlayVoiceView extends RelativeLayout {

    MucRoom room;

    String audioPath;

    @ViewById TextView txt_timer_voice;
    @ViewById ProgressBar pgb_play;
    @ViewById ImageView btn_voice_play;

    private SpeexDecoder.PlayProcess  playProcess;

    /**
     * Set by the decoder callbacks: true once playback stops, false while steps arrive.
     */
    boolean playStoped;

    /**
     * Clip length as reported by the room; used as the progress bar's maximum.
     */
    private int audioTime;

    public PlayVoiceView(Context context) {
        super(context);
    }

    public PlayVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void buildView(MucRoom mucRoom) {
        this.room = mucRoom;
        // Rooms with no audio, or whose endAudio begins with ?time, keep the controls as the
        // layout left them and get no callback or bus registration, but room is still stored for
        // later taps to read.
        if(room == null || !room.haveAudio() || room.endAudio.startsWith("?time"))
            return;
        audioTime = room.getAudioTime();
        btn_voice_play.setImageResource(R.drawable.play2);
        btn_voice_play.setVisibility(VISIBLE);
        txt_timer_voice.setVisibility(VISIBLE);
        // The time is followed by a double-quote mark, so 12 reads as 12".
        txt_timer_voice.setText(room.getAudioTime() + "\"");
        playProcess = new SpeexDecoder.PlayProcess() {
            @Override
            public void stop() {
                playStoped = true;
                hideProcess();
            }
            @Override
            public void step(int time) {
                playStoped = false;
                showProcess(time);
            }
        };
        // Registers on every buildView call that gets past the checks; detaching from the window
        // unregisters and attaching again registers.
        Consts.BUS.register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again only for views whose buildView got past its checks, since playProcess is
        // set nowhere else.
        if (playProcess != null) Consts.BUS.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Consts.BUS.unregister(this);
        super.onDetachedFromWindow();
    }

    @UiThread
    public void showProcess(int time){
        pgb_play.setVisibility(View.VISIBLE);
        btn_voice_play.setImageResource(R.drawable.play22);
        // The max is reset on each step. With audioTime 10 and time 4 the bar ends at 4 of 10,
        // because setProgress replaces the one-step increment.
        pgb_play.setMax(audioTime);
        pgb_play.incrementProgressBy(1);
        pgb_play.setProgress(time);
    }

    @UiThread
    public void hideProcess(){
        pgb_play.setVisibility(View.GONE);
        btn_voice_play.setImageResource(R.drawable.play2);
    }

    @Background
    void play(){
        // Runs off the UI thread because decoding blocks; the decoder reports to playProcess.
        SpeexPlay.decode(room.endAudio, playProcess);
    }

    @Subscribe
    @UiThread
    public void OnAudioEvent(AudioEvent event){
        // Only this view's url with state 1 shows the playing icon. Any other event restores the
        // idle icon.
        if(event.url !=null && event.url.equals(room.endAudio) && event.state == 1)
            btn_voice_play.setImageResource(R.drawable.play22);
        else
            btn_voice_play.setImageResource(R.drawable.play2);
    }

    @Click
    public void btn_voice_play(){
        // A null or empty audio path ignores the tap.
        if(room.endAudio != null && !"".equals(room.endAudio)){
            play();
        }
    }

}
