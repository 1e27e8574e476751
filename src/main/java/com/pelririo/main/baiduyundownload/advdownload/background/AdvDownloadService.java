/*
 * Runs the multi-task download queue as a foreground service driven by intents from the static
 * build helpers, each carrying an "action" extra that onStartCommand switches on. Tasks live both
 * in the tasks map and in DownloadingTaskStore, and status numbers are written to both; status 2
 * marks a task as waiting, and startNextTask turns waiting tasks into DownloadThread runners
 * tracked in runningTasks, up to the configured maximum. Runners report back through
 * DownloadEvents. The receiver here updates and saves the status, then calls startNextTask again,
 * so the queue advances on every success, failure or pause. A connectivity receiver sends
 * pause_all to the service itself when the network drops or, unless allowed, moves to mobile data,
 * and the service stops itself once nothing is waiting or running.
 */
package com.pelririo.main.baiduyundownload.advdownload.background;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.DownloadThread;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadingTaskStore;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.InstallIntents;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.NotificationUtils;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 多任务下载service
 */
public class AdvDownloadService extends Service {

    /**
     * Persistent copy of the tasks; status changes below are written here as well as onto the
     * in-memory DownloadTask.
     */
    private DownloadingTaskStore taskStore;

    /**
     * 包含所有的任务
     */
    LinkedHashMap<Long, DownloadTask> tasks;

    /**
     * 包含所有正在下载的任务
     */
    LinkedHashMap<Long, DownloadThread> runningTasks = new LinkedHashMap<>();

    /**
     * Creation time, only written into the debug log lines so entries from one service instance
     * can be told apart from another's.
     */
    long startTime = System.currentTimeMillis();

    /**
     * Wraps one file in a list so single and batch adds share the same intent layout.
     */
    public static Intent buildAddIntent(Context context, CloudFile file, boolean autoOpen) {
        List<CloudFile> files = new ArrayList<>();
        files.add(file);
        return buildAddListIntent(context, files, autoOpen);
    }

    /**
     * Each CloudFile is sent as its toString text and rebuilt in onStartCommand with new
     * JSONObject, so toString must yield JSON; entries that fail to parse are skipped there. The
     * open flag applies to every file in the batch.
     */
    public static Intent buildAddListIntent(Context context, List<CloudFile> files, boolean autoOpen) {
        Intent starter = new Intent(context, AdvDownloadService.class);
        starter.putExtra("action", "add");
        String[] fileJsons = new String[files.size()];
        for (int i = 0; i < fileJsons.length; i++) {
            fileJsons[i] = files.get(i).toString();
        }
        starter.putExtra("files", fileJsons);
        starter.putExtra("open", autoOpen);
        return starter;
    }

    /**
     * An fsId of 0 is treated by the resume case as no id and ignored.
     */
    public static Intent buildResumeIntent(Context context, long fsId) {
        Intent starter = new Intent(context, AdvDownloadService.class);
        starter.putExtra("action", "resume");
        starter.putExtra("fs_id", fsId);
        return starter;
    }

    public static Intent buildResumeAllIntent(FragmentActivity activity) {
        Intent starter=new Intent(activity,AdvDownloadService.class);
        starter.putExtra("action","resume_all");
        return starter;
    }

    public static Intent buildPauseAllIntent(Context context) {
        Intent starter=new Intent(context,AdvDownloadService.class);
        starter.putExtra("action","pause_all");
        return starter;
    }

    public static Intent buildCheckIntent(Context context) {
        Intent starter=new Intent(context,AdvDownloadService.class);
        starter.putExtra("action","check");
        return starter;
    }

    /**
     * The delete case skips ids whose download thread is still running and handles the rest one by
     * one.
     */
    public static Intent buildDeleteIntent(Context context, long[] fsId) {
        Intent starter=new Intent(context,AdvDownloadService.class);
        starter.putExtra("action","delete");
        starter.putExtra("fs_ids",fsId);
        return starter;
    }

    /**
     * Pauses a single task: if it has no runner its status is set straight to 4, otherwise its
     * thread is interrupted.
     */
    public static Intent buildPausedIntent(Context context, long fsId) {
        Intent starter=new Intent(context,AdvDownloadService.class);
        starter.putExtra("action","paused");
        starter.putExtra("fs_id",fsId);
        return starter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service with no binding; all commands arrive through onStartCommand.
        return null;
    }

    /**
     * Set on add and resume to whether mobile data was in use at that moment; when true, the
     * connectivity receiver leaves downloads running on mobile data because they were started
     * there.
     */
    private boolean meteredNetwork=false;

    /**
     * Both pause paths go through startService with a pause_all intent rather than touching the
     * maps directly, so the work runs inside the synchronized onStartCommand, and the intent is
     * only sent while the service is running.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null&&intent.getAction()!=null&&intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                if(!HttpRequest.isWifi(context)){
                    if(HttpRequest.isMobileNetwork(context)){
                        //正常情况下切换到移动网络时并不会自动关闭
                        //这里做一个判断，在不允许移动时自动关闭所有下载任务
                        if(!meteredNetwork&&!new AppSettings(context).isDownloadWithoutWifiAllowed()){
                            if(ServiceUtils.isServiceRunning(context,AdvDownloadService.class)){
                                startService(buildPauseAllIntent(context));
                            }
                        }
                    }
                    else{//无网络
                        // Neither Wi-Fi nor mobile network: pause everything regardless of
                        // settings.
                        if(ServiceUtils.isServiceRunning(context,AdvDownloadService.class)){
                            startService(buildPauseAllIntent(context));
                        }
                    }
                }
            }
        }
    };

    private DownloadConfig downloadConfig;

    /**
     * Runs before the first onStartCommand; the foreground notification and event receiver come
     * first, then the task map, config and broadcaster that the commands rely on. The tasks map is
     * loaded from the store through pauseActiveTasks.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();
        taskStore=new DownloadingTaskStore(this);
        showForegroundNotification();
        // Registered before startNextTask can start any thread, so runner events have a listener
        // from the start.
        downloadListener.register();
        LogUtil.logDebug("AdvDownloadService","onCreate|"+startTime+"|");
        tasks=taskStore.pauseActiveTasks();
        // Read only here, so setting changes reach the queue only when a new service instance is
        // created.
        downloadConfig=new AppSettings(this).getDownloadConfig();
        progressListener=new DownloadEvents.EventBroadcaster(this);
        // Failure to register the connectivity receiver is ignored; downloads still run but do not
        // auto-pause on network changes.
        try {
            IntentFilter filter=new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver,filter);
        }
        catch (Exception e){

        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogUtil.logDebug("AdvDownloadService","onRebind|"+startTime+"|");
    }

    /**
     * 是否存在等待下载的任务
     */
    private boolean hasWaitingTask(){
        // Linear scan for status 2, the waiting state that startNextTask picks up.
        for(DownloadTask task:tasks.values()){
            if(task.getStatus()==2){
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks from DownloadThread runners. Success, fail and paused each remove the runner from
     * runningTasks before calling startNextTask, so its slot is free again.
     */
    private DownloadEvents.EventReceiver downloadListener=new DownloadEvents.EventReceiver(this) {

        // Shared across all tasks, so the 10-second throttle limits full saves for the whole
        // service, not per task.
        long lastUpdateTime=System.currentTimeMillis();

        @Override
        public void onWaiting(long fsId) {

        }

        @Override
        public void onProgress(long fsId, String desc, int progress, int speed) {
            // Progress is stored on every event, but the full task is saved at most once per 10 s:
            // if the last save was at 0 s, events at 4 s and 9 s only store progress, and one at
            // 10.5 s also saves the task and resets the timer.
            taskStore.setTaskProgress(fsId,progress);
            if(lastUpdateTime<System.currentTimeMillis()-10000){
                lastUpdateTime=System.currentTimeMillis();
                DownloadTask task=tasks.get(fsId);
                if(task!=null){
                    taskStore.saveTask(task);
                }
            }
        }

        @Override
        public void onSuccess(long fsId) {
            runningTasks.remove(fsId);
            LogUtil.logDebug("advT","success");
            DownloadTask task=tasks.get(fsId);
            if(task!=null){
                if(task.isOpen()){
                    try {
                        // The file is opened before the task is removed; failure to open it is
                        // swallowed so the queue still advances.
                        startActivity(InstallIntents.getOpenFileIntent(AdvDownloadService.this,task.getFile().getLocalFile(AdvDownloadService.this,false)));
                    }
                    catch (Exception e){
                    }
                }
                // A finished task leaves both the map and the store, unlike failed or paused
                // tasks, which stay with a new status.
                tasks.remove(fsId);
                taskStore.removeTask(fsId);
                // Vibrates only when no task is left waiting. The pattern is a 100 ms pause, then
                // 550 ms of vibration, and -1 means no repeat; failure uses 800 ms so the two can
                // be told apart.
                if(!hasWaitingTask()&&downloadConfig.isVibrate()){
                    try {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(new long[]{100,550}, -1);
                    }
                    catch (Exception e){

                    }
                }
                // Only reached when the task is in the map; an event for an unknown fsId frees the
                // runner slot but starts nothing.
                startNextTask();
            }
        }

        @Override
        public void onFail(long fsId) {
            runningTasks.remove(fsId);
            DownloadTask task=tasks.get(fsId);
            if(task!=null){
                // The failed task keeps its place in the map and store with status 3 instead of
                // being removed.
                task.setStatus(3);
                taskStore.saveTask(task);
                if(!hasWaitingTask()&&downloadConfig.isVibrate()){
                    try {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(new long[]{100,800}, -1);
                    }
                    catch (Exception e){
                    }
                }
                startNextTask();
            }
        }

        @Override
        public void onPausing(long fsId) {
            // Only the stored status changes here; the in-memory task is not touched by this
            // callback.
            taskStore.setTaskStatus(fsId,7);
        }

        @Override
        public void onPaused(long fsId) {
            // The runner has finished pausing; status 4 is saved and the freed slot goes to the
            // next waiting task.
            runningTasks.remove(fsId);
            DownloadTask task=tasks.get(fsId);
            if(task!=null){
                task.setStatus(4);
                taskStore.saveTask(task);
                startNextTask();
            }
        }
    };

    /**
     * Handed to every DownloadThread so runners publish their events; the service also uses it to
     * announce waiting and paused states it sets itself.
     */
    private DownloadEvents.EventBroadcaster progressListener;

    /**
     * 调用此方法时自我加锁
     * 加入下一个任务到任务队列中
     */
    private synchronized void startNextTask() {
        // Picks the first waiting task in insertion order, since LinkedHashMap keeps the order
        // tasks were added.
        DownloadTask next=null;
        for(DownloadTask task:tasks.values()){
            if(task.getStatus()==2){
                next=task;
                break;
            }
        }
        if(next==null){//没有任务需要加入队列了
            // Nothing waiting and nothing running, so the service stops itself; this is how it
            // ends after the last download.
            if(runningTasks.size()==0){//如果当前任务列表中为空
                try {
                    stopSelf();
                } catch (Exception e) {
                }
            }
        }
        else{
            // When all slots are taken, the waiting task stays at status 2 until a terminal event
            // frees a slot and calls back here.
            if(runningTasks.size()<downloadConfig.getMaxTaskNum()){
                // A waiting task that already has a runner is not started twice, and the recursion
                // ends here.
                if(runningTasks.containsKey(next.getFile().getFsId())){
                    Toast.makeText(this,"咦，这个文件已经在下载了",Toast.LENGTH_SHORT).show();
                }
                else{
                    DownloadThread runner = new DownloadThread(this,progressListener,downloadConfig,next);
                    // Status 6 is set before the recursive call so the next scan skips this task.
                    // For example, with a maximum of 3, one running and three waiting, three
                    // nested calls start two tasks and the third finds runningTasks full.
                    next.setStatus(6);
                    taskStore.setTaskStatus(next.getFile().getFsId(),6);
                    runningTasks.put(next.getFile().getFsId(),runner);
                    runner.start();
                    //在正常操作时，判断是否还能添加新任务
                    startNextTask();
                }
            }
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logDebug("AdvDownloadService","onStartCommand|"+startTime+"|"+startId+"|");
        // taskStore is null only if onCreate has not run. With no usable action the service stops
        // instead of acting.
        if(intent==null||intent.getStringExtra("action")==null||taskStore==null){
            try {
                stopSelf();
            }
            catch (Exception e){

            }
            return START_NOT_STICKY;
        }
        switch (intent.getStringExtra("action")){
            //资源检查
            case "check":{
                // No work; the break still leads to startNextTask, which fills free slots or stops
                // an idle service.
                break;
            }
            case "add":{
                AppSettings settings=new AppSettings(this);
                UserAccount account = settings.getCurrentUser();
                if(account==null){
                    Toast.makeText(this,"帐号未登录",Toast.LENGTH_SHORT).show();
                    // Without a logged-in account nothing is added, but the break still runs
                    // startNextTask.
                    break;
                }
                else{
                    // Records whether these downloads were started on mobile data so the
                    // connectivity receiver does not pause them.
                    meteredNetwork=HttpRequest.isMobileNetwork(this);
                }

                String[] fileJsons = intent.getStringArrayExtra("files");
                boolean open = intent.getBooleanExtra("open", false);
                // 批量加入资源
                if (fileJsons != null && fileJsons.length != 0) {
                    int count=0;
                    for (String fileJson : fileJsons) {
                        CloudFile file;
                        try {
                            file = new CloudFile(new JSONObject(fileJson));
                        } catch (Exception e) {
                            continue;
                        }
                        try {
                            File localFile=file.getLocalFile(this,false);
                            // A file already present at its local path is reported and skipped
                            // rather than queued.
                            if(localFile.exists()){
                                Toast.makeText(this,file.getDisplayName()+"已下载!",Toast.LENGTH_SHORT).show();
                            }
                            else{
                                DownloadTask task = new DownloadTask(file, account.getUsername(), open);
                                // Duplicates are keyed by fsId, so a file already in the map, in
                                // any status, is not queued again.
                                if (tasks.containsKey(task.getFile().getFsId())) {
                                    Toast.makeText(this,task.getFile().getDisplayName()+"任务已存在!",Toast.LENGTH_SHORT).show();
                                } else {
                                    // New tasks get status 2 and are saved before entering the
                                    // map; startNextTask after the switch does the actual start.
                                    task.setStatus(2);
                                    taskStore.saveTask(task);
                                    tasks.put(task.getFile().getFsId(), task);
                                    count++;
                                }
                            }
                        }
                        catch (Exception e){
                            Toast.makeText(this,file.getDisplayName()+"加入下载失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                    // count covers only newly queued tasks; for example, three files where one
                    // exists locally and one is already a task gives 1.
                    Toast.makeText(this,"成功加入"+count+"个任务",Toast.LENGTH_SHORT).show();
                }
                //在正常操作时，判断是否还能添加新任务
                break;
            }
            // 继续某任务
            // 添加一个继续下载的任务，如果存在的话
            case "resume":{
                // 0 is the default for a missing extra and is ignored.
                long fsId=intent.getLongExtra("fs_id",0);
                if(fsId!=0){
                    DownloadTask task=tasks.get(fsId);
                    if(task==null){//任务不存在
                        Toast.makeText(this,"咦，任务不存在",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    else{
                        meteredNetwork=HttpRequest.isMobileNetwork(this);
                        // The task only becomes waiting here; startNextTask after the switch
                        // decides whether it can start now.
                        task.setStatus(2);
                        taskStore.setTaskStatus(fsId,2);
                    }
                }
                break;
            }
            // 继续所有任务
            // 将所有已停止的任务重新加入等待队列
            case "resume_all":{
                LogUtil.logDebug("start_command","resume_all");
                meteredNetwork=HttpRequest.isMobileNetwork(this);
                for(DownloadTask task:tasks.values()){
                    // Only stopped tasks are requeued, and each one is announced as waiting; other
                    // tasks are left as they are.
                    if(task.isStopped()){
                        task.setStatus(2);
                        taskStore.setTaskStatus(task.getFile().getFsId(),2);
                        progressListener.onWaiting(task.getFile().getFsId());
                    }
                }
                break;
            }
            //暂停所有任务
            case "pause_all":{
                // Active tasks without a runner can be marked paused at once; tasks with a runner
                // need their thread to stop first.
                for(DownloadTask task:tasks.values()){
                    if(!runningTasks.containsKey(task.getFile().getFsId())&&task.isActive()){
                        task.setStatus(4);
                        taskStore.setTaskStatus(task.getFile().getFsId(),4);
                        progressListener.onPaused(task.getFile().getFsId());
                    }
                }
                // Running threads are interrupted and marked 7. They stay in runningTasks until
                // their onPaused event sets status 4 and frees the slot.
                for(DownloadThread thread:runningTasks.values()){
                    thread.interrupt();
                    thread.getTask().setStatus(7);
                    taskStore.setTaskStatus(thread.getTask().getFile().getFsId(),7);
                    progressListener.onPausing(thread.getTask().getFile().getFsId());
                }
                break;
            }
            //暂停某一个运行中的任务
            case "paused":{
                long fsId=intent.getLongExtra("fs_id",0);
                if(fsId==0){
                    break;
                }
                // A thread already at status 7 only gets a toast, so it is not interrupted twice.
                DownloadThread thread=runningTasks.get(fsId);
                if(thread==null){
                    //任务未在运行，直接将状态更新为暂停
                    DownloadTask storedTask=tasks.get(fsId);
                    if(storedTask!=null){
                        storedTask.setStatus(4);
                        taskStore.setTaskStatus(fsId,4);
                    }
                    // Returns early, so this command does not run startNextTask.
                    return START_NOT_STICKY;
                }
                else{
                    if(thread.getTask().getStatus()==7){
                        Toast.makeText(this,"别急，正在暂停",Toast.LENGTH_SHORT).show();
                        return START_NOT_STICKY;
                    }
                    // Same pausing steps as pause_all, for one thread; onPaused completes the
                    // change.
                    thread.interrupt();
                    thread.getTask().setStatus(7);
                    taskStore.setTaskStatus(thread.getTask().getFile().getFsId(),7);
                    break;
                }
            }
            case "delete":{
                long[] ids=intent.getLongArrayExtra("fs_ids");
                if(ids!=null&&ids.length!=0){
                    for(long id:ids){
                        // A running id is skipped with a toast, and the remaining ids in the array
                        // are still processed.
                        if(runningTasks.containsKey(id)){
                            Toast.makeText(this,"删除失败，这个任务正在下载",Toast.LENGTH_SHORT).show();
                        }
                        else{
                            DownloadTask task=tasks.remove(id);
                            //删除本地文件
                            if(task!=null){
                                try {
                                    // getLocalFile is called with true here, unlike the existence
                                    // checks that pass false. A DataException only skips the file
                                    // deletion; the task is still removed from the store.
                                    File localFile = task.getFile().getLocalFile(this, true);
                                    if (localFile.exists()) {
                                        localFile.delete();
                                    }
                                } catch (DataException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs even when the id was not in the map, so store entries without
                            // an in-memory task are cleared too.
                            taskStore.removeTask(id);
                        }
                    }
                }
                break;
            }
            //未知命令：没有正在下载的任务时停止服务
            default:{
                try {
                    // An unknown action stops the service only when nothing is downloading, and
                    // returns without touching the queue.
                    if(runningTasks.size()==0){
                        stopSelf();
                    }
                }
                catch (Exception e){

                }
                return START_NOT_STICKY;
            }
        }
        // Every handled action ends here, so new waiting tasks start and an idle service stops.
        startNextTask();
        return START_NOT_STICKY;
    }

    /**
     * 显示系统托盘
     */
    private void showForegroundNotification() {
        try {
            String channelId = "channel_download";
            NotificationUtils.NotificationBuilder builder = new NotificationUtils.NotificationBuilder(this, channelId);
            builder.setSmallIcon(R.drawable.icon_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setTitle("下载服务正在运行");
            builder.setText("点击查看详情");
            builder.setContentIntent(PendingIntent.getActivity(this,0,new Intent(this, DownloadCenterActivity.class),PendingIntent.FLAG_UPDATE_CURRENT));
            // Started in onCreate so the service runs in the foreground; tapping the notification
            // opens DownloadCenterActivity, and any failure is ignored.
            startForeground(1210, builder.build());
        }
        catch (Exception e){

        }
    }

    @Override
    public synchronized void onDestroy() {
        LogUtil.logDebug("AdvDownloadService","onDestroy|"+startTime+"|");
        // The event receiver is unregistered first so no further download events reach this
        // instance.
        downloadListener.unregister();
        try {
            unregisterReceiver(connectivityReceiver);
            stopForeground(true);
        }
        catch (Exception e){

        }
        super.onDestroy();
    }
}
