package tv.accedo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import dorsafen.insight.agent.Agent;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.nmp.sdk.NMPTrackInfo;
import dorsafen.nmp.sdk.NMPVideoView;

import tv.accedo.player.model.MediaItem;
import tv.accedo.player.model.SubtitleTrack;

/**
 * Plays PlayerActivity's stream in an NMPVideoView, with a control that picks the subtitles, and
 * broadcasts the duration once and the bookmark (in seconds, as setup takes it) while it plays.
 * Each stream it plays is an analytics Agent session, from the start until playback stops.
 */
public class VideoViewFragment extends Fragment {

    public static final String ACTION_BOOKMARK = "tv.accedo.player.BOOKMARK";
    public static final String ACTION_DURATION = "tv.accedo.player.DURATION";
    private static final long BOOKMARK_PERIOD_MS = 5000;
    private static final int PLAYBACK_ERROR = 102;

    private final Handler handler = new Handler();
    private NMPVideoView videoView;
    Agent agent;
    private Button subtitlesButton;
    private MediaItem mediaItem;
    private boolean durationSent;
    private boolean pausedByScreen;

    /**
     * Each run posts itself again, so the chain runs until removeCallbacks. Every path that posts
     * it removes it first or is a resume after a removal, so two chains never run at once.
     */
    private final Runnable bookmarkUpdater = new Runnable() {
        @Override
        public void run() {
            sendBookmark();
            handler.postDelayed(this, BOOKMARK_PERIOD_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        // setMediaItem and the listeners use these views, so setMediaItem must come after
        // onCreateView.
        videoView = new NMPVideoView(getActivity());
        agent = new Agent(getActivity());
        root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitlesButton = new Button(getActivity());
        // Hidden until an item with subtitle files is set.
        subtitlesButton.setVisibility(View.GONE);
        subtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubtitlesDialog();
            }
        });
        root.addView(subtitlesButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    /**
     * Plays the item from its bookmark, with its subtitle files.
     */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        // Each new item broadcasts its duration once more.
        durationSent = false;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Sends at most one duration per item, even if prepared is reported more than
                // once.
                if (!durationSent) {
                    durationSent = true;
                    // Milliseconds to whole seconds, truncated: 5432100 ms gives 5432.
                    broadcast(new Intent(ACTION_DURATION).putExtra("duration", videoView.getDuration() / 1000));
                }
                // Removing first keeps a repeated prepare from starting a second update chain.
                handler.removeCallbacks(bookmarkUpdater);
                handler.postDelayed(bookmarkUpdater, BOOKMARK_PERIOD_MS);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // stopPlayback sends the last bookmark before the activity finishes.
                stopPlayback();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(bookmarkUpdater);
                // Only PlayerActivity takes the error. Another host, or a detached fragment
                // (null), gets no report.
                if (getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).finishWithError(PLAYBACK_ERROR,
                            "Playback Error (" + what + "," + extra + ")");
                }
                // True marks the error handled. Under MediaPlayer's contract, false would also
                // call the completion listener, which finishes with RESULT_OK.
                return true;
            }
        });
        ContentInfoHolder content = new ContentInfoHolder();
        content.setContentId(item.getId());
        content.setContentName(item.getName());
        content.setUri(item.getUrl());
        // The session begins before the path is set and lasts until stopPlayback.
        agent.startSession(videoView, content);
        videoView.setVideoPath(item.getUrl());
        for (SubtitleTrack track : item.getSubtitles()) {
            videoView.addSubtitleSource(track.getUrl(), track.getMimeType(), track.getName());
        }
        if (!item.getSubtitles().isEmpty()) {
            subtitlesButton.setText(item.getSubtitlesDialogLabel());
            subtitlesButton.setVisibility(View.VISIBLE);
        }
        // Bookmark seconds to ms: 90 gives 90000. The int product overflows past 2147483 s.
        videoView.seekTo(item.getBookmark() * 1000);
        videoView.start();
    }

    /** The disable-subtitles label, then each subtitle track; picking one selects it. */
    private void showSubtitlesDialog() {
        // Maps dialog rows to player track indexes: row 0 disables, row n selects trackIndexes[n -
        // 1]. With tracks video, audio, text, text it holds 2, 3, and row 2 selects track 3.
        final List<Integer> trackIndexes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        labels.add(mediaItem.getDisableSubtitlesLabel());
        NMPTrackInfo[] tracks = videoView.getNMPTrackInfo();
        // With no track info, only the disable row is offered.
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            if (tracks[i].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                trackIndexes.add(i);
                labels.add(tracks[i].getLanguage());
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(mediaItem.getSubtitlesDialogLabel())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Disabling deselects every timed-text track, whichever one is on.
                            for (int index : trackIndexes) {
                                videoView.deselectTrack(index);
                            }
                        } else {
                            videoView.selectTrack(trackIndexes.get(which - 1));
                        }
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only playback that was running is paused here. The flag lets onResume restart just that,
        // so a video the user paused stays paused.
        if (videoView != null && videoView.isPlaying()) {
            handler.removeCallbacks(bookmarkUpdater);
            pausedByScreen = true;
            videoView.pause();
            // Records where it was paused.
            sendBookmark();
        }
    }

    /** Plays on where onPause paused it, with the bookmark updates again. */
    @Override
    public void onResume() {
        super.onResume();
        if (pausedByScreen) {
            pausedByScreen = false;
            videoView.start();
            // The first update after resuming comes a full period later.
            handler.postDelayed(bookmarkUpdater, BOOKMARK_PERIOD_MS);
        }
    }

    /**
     * Stops the bookmark updates, after a last one, the video and its Agent session.
     */
    public void stopPlayback() {
        // Removed first so no update runs after the stop.
        handler.removeCallbacks(bookmarkUpdater);
        if (mediaItem != null && videoView != null) {
            sendBookmark();
            // With the item cleared, a second call only removes the callbacks.
            mediaItem = null;
            videoView.stopPlayback();
            agent.stopSession();
        }
    }

    private void sendBookmark() {
        // Truncates to seconds: 12999 ms gives 12.
        broadcast(new Intent(ACTION_BOOKMARK).putExtra("bookmark", videoView.getCurrentPosition() / 1000));
    }

    private void broadcast(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            // setPackage keeps the broadcast within this app's own receivers.
            activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        }
    }
}
