/*
 * Shows one picture from a cloud folder as a pager page. newInstance stores the file as a JSON
 * string argument, and onAttach parses it back into a CloudFile. onCreateView inflates the page,
 * hooks the zoom view's page navigation to the hosting activity when the activity implements the
 * listener, and starts loadImage. loadImage asks LinkResolver for a thumbnail sized to the screen;
 * when it arrives it is shown and the progress bar hidden, unless the fragment was detached by
 * then.
 */
package com.pelririo.main.baiduyundownload.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.ScreenUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于单个item页面图片浏览
 */
public class PicItemFragment extends Fragment {

    /**
     * 当前活动
     */
    private FragmentActivity activity;

    /**
     * 当前图片文件
     */
    private CloudFile file;

    /**
     * 图片浏览缩放组件
     */
    private ZoomImageView thumbView;

    /**
     * 进度条与根视图
     */
    private ProgressBar progressBar;
    private ViewGroup rootView;

    /**
     * 是否已经加载完毕
     */
    private boolean loaded = false;


    @Override
    public void
    onAttach( Context context) {
        super.onAttach(context);
        // The activity is kept because loadImage later uses it both for screen metrics and as the
        // context of the thumbnail request.
        activity = getActivity();
        Bundle bundle = getArguments();
        // Without the argument set by newInstance there is no file, and onCreate, onCreateView and
        // onDetach all log its name, so the fragment fails here at once.
        if (bundle == null) {
            throw new RuntimeException("No Argument Found!");
        }
        try {
            // A malformed JSON string becomes an unchecked exception, so a bad argument crashes on
            // attach rather than leaving file null.
            file = new CloudFile(new JSONObject(bundle.getString("file")));
        } catch (JSONException e) {
            throw new RuntimeException("Cannot get CloudFile!");
        }
        LogUtil.logDebug("onAttach", file.getDisplayName() + "|");
    }

    @Override
    public void
    onDetach() {
        super.onDetach();
        LogUtil.logDebug("onDetach", file.getDisplayName());
    }

    @Override
    public void
    onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("onCreate", file.getDisplayName());
    }

    @Override
    public void
    onInflate( Context context,  AttributeSet attrs,  Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        LogUtil.logDebug("onInflate", file.getDisplayName());
    }

    @Override
    public View
    onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        LogUtil.logDebug("onCreateView", file.getDisplayName());
        // 加载布局
        rootView = (ViewGroup) inflater.inflate(R.layout.activity_pic_item, null);
        thumbView = rootView.findViewById(R.id.pic_item_thumb);
        progressBar = rootView.findViewById(R.id.pic_item_progress);

        // 设置翻页动作
        if (activity instanceof ZoomImageView.OnPageNavListener) {
            thumbView.setOnNextPageListener((ZoomImageView.OnPageNavListener) activity);
        }

        // 加载缩略图
        loadImage();

        return rootView;
    }

    /**
     * 生成实体
     *
     * @return 返回实体
     */
    public static Fragment
    newInstance( CloudFile file) {
        PicItemFragment itemFragment = new PicItemFragment();

        Bundle bundle = new Bundle();
        // The CloudFile's string form is what onAttach parses with JSONObject, so it has to be
        // valid JSON for the page to attach.
        bundle.putString("file",file.toString());
        itemFragment.setArguments(bundle);
        return itemFragment;
    }

    /**
     * 设置image
     */
    public void
    loadImage() {
        // Once a bitmap has arrived, later calls do nothing; a call made while a request is still
        // pending starts another request.
        if (!loaded) { // 未曾加载完毕
            // 按屏幕尺寸加载图片
            DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(activity);
            LinkResolver
                    .loadThumbnail(activity, file.getPath(), displayMetrics.widthPixels,
                            displayMetrics.heightPixels,
                            new LinkResolver.ResultCallback<Bitmap>() {
                                @Override
                                public void onSuccess(Bitmap data) {
                                    // loaded is set even when the bitmap is recycled below, so a
                                    // detached fragment does not request the image again on a
                                    // later loadImage call.
                                    loaded = true;
                                    // 片段状态不符时直接回收图片
                                    if (isDetached()) {
                                        data.recycle();
                                    } else {
                                        thumbView.setImageBitmap(data);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError(String errorInfo) {

                                }
                            });
        }


    }

}
