/*
 * Shows the list of in-progress downloads and turns user actions and service events into updates
 * on a DownloadingAdapter. Download events arrive through an EventReceiver, which maps each
 * callback to a status code or a progress change on the adapter. The two bottom buttons send
 * start-all, pause-all or delete requests to AdvDownloadService as intents. The activity reference
 * is stored in onAttach(), before onCreateView() uses it for the storage path, the adapter and the
 * receiver. Select mode, switched from outside through setSelectMode(), turns the buttons into
 * select-all and delete actions.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.advdownload.background.DownloadEvents.EventReceiver;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.Refreshable;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;

public class DownloadingFragment extends Fragment implements Refreshable {

    private TextView startAllButton;
    private TextView pauseAllButton;
    private TextView pathText;
    private FragmentActivity activity;
    private RecyclerView recyclerView;
    private DownloadingAdapter adapter;
    private LinearLayout rootLayout;
    private EventReceiver taskListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout params on the layout's root are not
        // applied against the container.
        rootLayout = (LinearLayout)inflater.inflate(R.layout.activity_view_downloading, null);
        recyclerView = (RecyclerView)rootLayout.findViewById(R.id.downloading_recyclerview);
        pauseAllButton = (TextView)rootLayout.findViewById(R.id.downloading_pause_all);
        startAllButton = (TextView)rootLayout.findViewById(R.id.downloading_start_all);
        pathText = (TextView)rootLayout.findViewById(R.id.downloading_path);

        String text;
        // If StorageUtils throws DataException, the path label shows an error text instead of a
        // path, and the rest of the setup carries on.
        try {
            text = "下载到" + StorageUtils.getStorageDir(activity).getAbsolutePath();
        }
        catch (DataException e) {
            text = "存储权限异常";
        }
        pathText.setText(text);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new DownloadingAdapter(activity);
        recyclerView.setAdapter(adapter);

        // The status codes match DownloadTask: 2 waiting, 3 failed, 7 pausing, 4 paused. The
        // receiver is registered here and unregistered in onDestroyView().
        taskListener = new EventReceiver(activity) {
            @Override
            public void onWaiting(long taskId) {
                adapter.updateStatus(taskId, 2);
            }

            @Override
            public void onProgress(long taskId, String desc, int progress, int speed) {
                // Only the progress and the speed reach the adapter; desc is not shown.
                adapter.updateProgress(taskId, progress, speed);
            }

            @Override
            public void onSuccess(long taskId) {
                // A finished task is removed from this list instead of being given status 1, and
                // the host is asked to reload its data; the cast assumes the host is a
                // DownloadCenterActivity.
                adapter.removeItem(taskId);
                ((DownloadCenterActivity)activity).reloadData();
            }

            @Override
            public void onFail(long taskId) {
                adapter.updateStatus(taskId, 3);
            }

            @Override
            public void onPausing(long taskId) {
                adapter.updateStatus(taskId, 7);
            }

            @Override
            public void onPaused(long taskId) {
                adapter.updateStatus(taskId, 4);
            }
        }.register();
        // In select mode this button selects every row with no dialog. Otherwise it asks for
        // confirmation before resuming all tasks.
        startAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter.isSelectMode()) {
                    adapter.selectAll();
                } else {
                    new AlertDialog.Builder(activity).setTitle("提示")
                            .setMessage("开始所有任务?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resuming is blocked only when the device is off Wi-Fi and
                                    // the settings forbid mobile-data downloads. In that case a
                                    // second dialog offers to open SettingActivity instead. On
                                    // Wi-Fi the setting is not read, because the first test
                                    // short-circuits.
                                    if(!HttpRequest.isWifi(activity) && !new AppSettings(activity).isDownloadWithoutWifiAllowed()) {
                                        new AlertDialog.Builder(activity).setTitle("提示")
                                                .setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置")
                                                .setPositiveButton("不下载了", null)
                                                .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startActivity(new Intent(activity, SettingActivity.class));
                                                    }
                                                })
                                                .show();
                                    } else {
                                        activity.startService(AdvDownloadService.buildResumeAllIntent(activity));
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
        pauseAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode this button deletes the selected tasks. With nothing selected it
                // only shows a toast. Otherwise each id is removed from the adapter at once and
                // the same id array goes to the service in one delete intent, so the list does not
                // wait for the service to finish.
                if(adapter.isSelectMode()) {
                    long[] ids = adapter.getSelectedIds();
                    if(ids.length == 0) {
                        Toast.makeText(activity, "未选中任何任务", Toast.LENGTH_SHORT).show();
                    } else {
                        for(long id : ids) {
                            adapter.removeItem(id);
                        }
                        activity.startService(AdvDownloadService.buildDeleteIntent(activity, ids));
                    }
                } else {
                    // Outside select mode it pauses every task after confirmation. Row statuses
                    // then change through the onPausing and onPaused events, not here.
                    new AlertDialog.Builder(activity).setTitle("提示")
                            .setMessage("暂停所有任务?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startService(AdvDownloadService.buildPauseAllIntent(activity));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
        return rootLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The reference is stored here because onAttach() runs before onCreateView(), which needs
        // the activity for the path text, the adapter and the receiver.
        activity = getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering the receiver made in onCreateView() stops events from reaching an adapter
        // whose views are gone. A new receiver is registered if the view is created again.
        taskListener.unregister();
    }

    @Override
    public void reload() {

    }

    @Override
    public void setSelectMode(boolean selectMode) {
        // The adapter is switched first, then both labels are swapped so that each button's text
        // matches the action its click handler picks for the same mode flag.
        adapter.setSelectMode(selectMode);
        if(selectMode) {
            pauseAllButton.setText("删除");
            startAllButton.setText("全选");
        } else {
            pauseAllButton.setText("暂停全部");
            startAllButton.setText("开始全部");
        }
    }
}
