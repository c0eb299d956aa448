/*
 * Preview screen that shows a just-captured photo or video and lets the user accept or discard it.
 * The launching Intent must carry a bundle under "data" holding "path" and "type". Type 0 loads
 * the path as an image with Glide; any other value plays it as a looping video with playback
 * controls. Confirming returns the same path and type with RESULT_OK, and cancelling just closes
 * the screen.
 */
package com.melmetec.saas.cms;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.utils.widget.ImageFilterView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

public class PictureConfirmActivity extends AppCompatActivity {

    ImageFilterView ivPicture;
    VideoView videoView;

    String data;
    int type = 0;   //0拍照，1拍视频

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_confirm);
        // ButterKnife is bound here so the @OnClick method receives clicks from both buttons; the
        // views are looked up by id separately below.
        ButterKnife.bind(this);

        ivPicture = findViewById(R.id.iv_picture);
        videoView = findViewById(R.id.videoView);

        Bundle bundle = getIntent().getExtras();
        Bundle result = bundle.getBundle("data");
        data = result.getString("path");
        // getInt returns 0 when "type" is absent, so such input is shown as a photo.
        type = result.getInt("type");

        if (type == 0){
            ivPicture.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            Glide.with(this).load(data).into(ivPicture);
        }else {
            ivPicture.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            //配置MediaController控制video的状态
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);

            videoView.setVideoPath(data);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts once the player is prepared, and looping makes the clip
                    // repeat while the user decides.
                    videoView.start();
                    mp.setLooping(true);
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false lets VideoView show its default error dialog.
                    return false;
                }
            });
        }


        ActivityUtil.hideStatusBar(this);
    }


    /**
     * Bound by ButterKnife.bind in onCreate.
     */
    @OnClick({R.id.bt_cencel, R.id.bt_confirm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_cencel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
                finish();
                break;
            case R.id.bt_confirm:
                Intent intent = new Intent();
                intent.putExtra("path", data);
                intent.putExtra("type", type);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
