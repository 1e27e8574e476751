/*
 * Shows finished downloads in a RecyclerView backed by DownloadedAdapter, with a sort selector and
 * a storage usage bar. In selection mode it adds buttons to select all, delete the selected files
 * or move them to a chosen directory. Every action that changes files on disk ends with
 * adapter.loadItems and refreshQuota, so the list and the usage bar match the new state. The
 * activity reference is captured in onAttach, which runs before onCreateView. reload and
 * setSelectMode, called by the pager through Refreshable, need the views and adapter built in
 * onCreateView.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.downloaded;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.Refreshable;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.filechoose.DirChooseDialog;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.util.List;

public class DownloadedFragment extends Fragment implements Refreshable {
    private LinearLayout rootLayout;
    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private DownloadedAdapter adapter;
    private View selectAllButton;
    private View deleteSelectedButton;
    private View moveButton;
    private View selectModeContainer;

    TextView sortLabel;
    ImageView sortIcon;
    View sortContainer;

    /**
     * Handles only a successful result for the move-directory request code; other codes and
     * cancelled results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode!=FragmentActivity.RESULT_OK) return;
        switch (requestCode) {
            case DownloadCenterActivity.REQUEST_DOWNLOADED_MOVE_SELECT_DIR:
                // The selection is walked without acting on it; the list is then reloaded.
                for(DownloadedFile file:adapter.getSelectedItems()) {}
                adapter.loadItems();
                refreshQuota();
                break;
        }
    }

    private ProgressBar quotaProgress;
    private TextView quotaText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes from XML are not applied
        // against the pager container.
        rootLayout=(LinearLayout)inflater.inflate(R.layout.activity_view_downloaded,null);
        sortLabel=(TextView)rootLayout.findViewById(R.id.downloaded_sort_label);
        sortIcon=(ImageView)rootLayout.findViewById(R.id.downloaded_sort_icon);
        sortContainer=rootLayout.findViewById(R.id.downloaded_sort_container);
        recyclerView=(RecyclerView)rootLayout.findViewById(R.id.downloaded_recyclerview);
        selectAllButton=rootLayout.findViewById(R.id.donwloaded_select_all);
        deleteSelectedButton=rootLayout.findViewById(R.id.donwloaded_delete_select);
        moveButton=rootLayout.findViewById(R.id.donwloaded_move);
        selectModeContainer=rootLayout.findViewById(R.id.downloaded_select_mode_container);
        quotaProgress=(ProgressBar)rootLayout.findViewById(R.id.download_progress_quota);
        quotaText=(TextView)rootLayout.findViewById(R.id.downloaded_quota_tv);
        ((ImageView)rootLayout.findViewById(R.id.downloaded_help)).setImageDrawable(DrawableUtils.getTintedDrawable(activity,R.drawable.ic_help,R.color.colorMyTextPrimary));

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is kept in a field because the listeners, reload and setSelectMode all work
        // through it.
        recyclerView.setAdapter(adapter=new DownloadedAdapter(activity));

        sortContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(activity).setTitle("选择排序方式")
                        .setSingleChoiceItems(DownloadedFile.sortOptions, adapter.getSortType(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                sortLabel.setText(DownloadedFile.sortOptions[which]);
                                if(adapter.setSortType(which)) adapter.loadItems();
                            }
                        })
                        .show();
            }
        });
        sortLabel.setText(DownloadedFile.sortOptions[0]);
        sortIcon.setImageDrawable(DrawableUtils.getTintedDrawable(activity,R.drawable.ic_sort,R.color.colorMyTextSecondary));
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectAll();
            }
        });
        deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is captured when the button is pressed, and the confirmation
                // dialog acts on that list.
                final List<DownloadedFile> selected = adapter.getSelectedItems();
                // An empty selection only shows a toast and opens no dialog.
                if(selected.size()==0) {
                    Toast.makeText(activity,"未选中任何文件",Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("删除")
                        .setMessage("删除这"+selected.size()+"个文件?（不可撤销！！）")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                for(DownloadedFile file:selected) {
                                    try {
                                        // The boolean result of delete is ignored and exceptions
                                        // are swallowed, so a file that could not be removed stays
                                        // in place and shows up again after the reload.
                                        file.getFile().delete();
                                    } catch (Exception ignored) {}
                                }
                                adapter.loadItems();
                                refreshQuota();
                            }
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }
        });
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<DownloadedFile> selected=adapter.getSelectedItems();
                if(selected.size()==0) {
                    Toast.makeText(activity,"未选中任何文件",Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("归档")
                        .setMessage("归档这"+selected.size()+"个文件?（不可撤销！）\r\n\r\n"+
                                "归档相当于删除下载记录但保留文件,归档后：\r\n"+
                                "1.文件被移动至目标归档路径下\r\n" + "2.文件本身文件名恢复正常\r\n" + "3.从已下载文件列表中移除")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Starting directory for the chooser: the configured download
                                // path, or null when AppSettings throws DataException.
                                String path=null;
                                try {
                                    path=new AppSettings(activity).getDownloadPath().getAbsolutePath();
                                } catch (DataException ignored) {}
                                new DirChooseDialog(activity).setCallback(new DirChooseDialog.PathCallback() {
                                    @Override
                                    public void onPathSelected(String path) {
                                        int errorCount=0;
                                        for(DownloadedFile file:selected) {
                                            // The target is built from the cleaned display name,
                                            // so the moved file no longer has the hash prefix or
                                            // tag suffix. renameTo returns false instead of
                                            // throwing, for example when the target is on another
                                            // file system, so failures are only counted.
                                            boolean ok=file.getFile().renameTo(StringUtils.buildUniqueFile(path,file.getName(),false));
                                            if(!ok) errorCount++;
                                        }
                                        // One toast reports how many moves failed; successful
                                        // moves are not reported.
                                        if(errorCount!=0) Toast.makeText(activity,errorCount+"个文件移动失败",Toast.LENGTH_SHORT).show();
                                        adapter.loadItems();
                                        refreshQuota();
                                    }
                                }).setShowHidden(true).setInitialPath(path).setCheckWritable(true).setTitle("归档到哪个目录").show();
                            }
                        }).setNegativeButton("取消",null).show();
            }
        });
        // Both run each time the view is created, so a page whose view was destroyed and rebuilt
        // reloads its list and usage bar.
        refreshQuota();
        adapter.loadItems();
        return rootLayout;
    }

    /**
     * Starts a new thread on each call to read storage totals off the UI thread, then posts the
     * result back through runOnUiThread.
     */
    void refreshQuota() {
        Thread thread=new Thread() {
            @Override
            public void run() {
                final long total=StorageUtils.getTotalBytes(activity);
                final long free=StorageUtils.getAvailableBytes(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Byte counts are divided by 10000 to fit the ProgressBar's int range. For
                        // example, a total of 64,000,000,000 and free space of 16,000,000,000 give
                        // max 6,400,000 and progress 6,400,000 - 1,600,000 = 4,800,000. The bar
                        // then shows 75% used, while the text shows free over total.
                        quotaProgress.setMax((int)(total/10000));
                        quotaProgress.setProgress((int)(total/10000-free/10000));
                        quotaText.setText("剩余"+ Formatter.formatFileSize(activity,free)+"/"+Formatter.formatFileSize(activity,total));
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored because the click listeners, dialogs and the quota thread all need this Context.
        activity=getActivity();
    }
    @Override
    public void reload() {
        adapter.loadItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSelectMode(boolean value) {
        selectModeContainer.setVisibility(value?View.VISIBLE:View.GONE);
        adapter.setSelectMode(value);
    }
}
