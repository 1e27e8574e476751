/*
 * Foreground download service driven by intents whose action extra is set by the static build
 * methods. onCreate loads every task from TaskDatabase into tasks, keyed by fs id. onStartCommand
 * changes task states in memory and in the database, then calls startNextTask, which starts
 * DownloadWorker threads for tasks in state 2 up to the configured limit. It stops the service
 * when nothing is queued or running. Workers report back through taskListener, which frees their
 * slot and calls startNextTask again, so the queue drains through these callbacks. A connectivity
 * receiver sends pause_all to the service when the network is lost.
 */
package com.pelririo.main.baiduyundownload.ui;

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
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AccountPrefs;
import unnamed.DownloadNotifier;
import unnamed.DownloadSettings;
import unnamed.DownloadTask;
import unnamed.DownloadWorker;
import unnamed.FileAccessException;
import unnamed.FileItem;
import unnamed.FileOpenHelper;
import unnamed.NetworkUtil;
import unnamed.ServiceUtil;
import unnamed.TaskDatabase;

public class AdvDownloadService extends Service {
	
	/**
	 * Every known task by fs id. A LinkedHashMap iterates in insertion order, so startNextTask
	 * always takes the first task in state 2 in that order.
	 */
	LinkedHashMap<Long, DownloadTask> tasks;
	
	/**
	 * Workers that have been started and not yet reported complete, error or cancel. Its size is
	 * what gets compared with the concurrency limit.
	 */
	LinkedHashMap<Long, DownloadWorker> runningTasks = new LinkedHashMap<Long, DownloadWorker>();
	
	long startTime = System.currentTimeMillis();
	
	private TaskDatabase taskDatabase;
	private DownloadSettings settings;
	/**
	 * Set from NetworkUtil.isWifi whenever tasks are added or resumed, and read by the
	 * connectivity receiver.
	 */
	private boolean onWifi = false;

	private DownloadNotifier.Progress progressNotifier;
	
	/**
	 * Wraps one file into a list so both add paths share the same extras.
	 */
	public static Intent buildAddIntent(Context context, FileItem file, boolean openAfter) {
		List<FileItem> files = new ArrayList<FileItem>();
		files.add(file);
		return buildAddIntent(context, files, openAfter);
	}
	
	/**
	 * Each FileItem is passed as its toString text. The add action parses each entry with new
	 * JSONObject and silently skips any that fail.
	 */
	public static Intent buildAddIntent(Context context, List<FileItem> files, boolean openAfter) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "add");
		String[] fileJsons = new String[files.size()];
		for (int i = 0; i < fileJsons.length; i++) {
			fileJsons[i] = files.get(i).toString();
		}
		intent.putExtra("files", fileJsons);
		intent.putExtra("open", openAfter);
		return intent;
	}
	
	/**
	 * onStartCommand treats an fs id of 0 as missing, because 0 is also the default when the extra
	 * is absent.
	 */
	public static Intent buildResumeIntent(Context context, long id) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "resume");
		intent.putExtra("fs_id", id);
		return intent;
	}
	
	public static Intent buildResumeAllIntent(FragmentActivity activity) {
		Intent intent = new Intent(activity, AdvDownloadService.class);
		intent.putExtra("action", "resume_all");
		return intent;
	}

	public static Intent buildPauseAllIntent(Context context) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "pause_all");
		return intent;
	}
	
	public static Intent buildCheckIntent(Context context) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "check");
		return intent;
	}
	
	public static Intent buildDeleteIntent(Context context, long[] ids) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "delete");
		intent.putExtra("fs_ids", ids);
		return intent;
	}
	
	public static Intent buildPausedIntent(Context context, long id) {
		Intent intent = new Intent(context, AdvDownloadService.class);
		intent.putExtra("action", "paused");
		intent.putExtra("fs_id", id);
		return intent;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public synchronized void onCreate() {
		super.onCreate();
		// Created first; onStartCommand stops the service if this is still null.
		taskDatabase = new TaskDatabase(this);
		// Goes to the foreground before the slower loading below.
		showForegroundNotification();
		taskListener.register();
		// Tasks restored here keep their stored states; only those in state 2 get picked up by
		// startNextTask.
		tasks = taskDatabase.loadTasks();
		settings = new AccountPrefs(this).getSettings();
		progressNotifier = new DownloadNotifier.Progress(this);
		// Registration failures are ignored, so the service runs on without network watching.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, filter);
		} catch (Exception e) {
		}
		
	}
	
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Acts only when the network is reported unavailable. If isWifi still reports Wi-Fi,
	        // pause_all is skipped while onWifi is true or downloads are blocked in AccountPrefs.
	        // Otherwise pause_all is sent, provided the service is running.
	        if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            if (!NetworkUtil.isNetworkAvailable(context)) {
	            	if (NetworkUtil.isWifi(context)) {
		            	if (onWifi) {
		            		return;
		            	}
		            	if (new AccountPrefs(context).isDownloadBlocked()) {
		            		return;
		            	}
		            	if (ServiceUtil.isServiceRunning(context, AdvDownloadService.class)) {
		            		startService(buildPauseAllIntent(context));
		            	}
	            	} else {
		            	if (ServiceUtil.isServiceRunning(context, AdvDownloadService.class)) {
		            		startService(buildPauseAllIntent(context));
		            	}
	            	}
	            }
	        }
	    }
	};
	
	/**
	 * True while any task is still in state 2, waiting for a worker. It is used so that only the
	 * last finished task of a batch vibrates.
	 */
	private boolean hasDownloadingTask() {
		for (DownloadTask task : tasks.values()) {
			if (task.getState() == 2) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example with a limit of 2, nothing running and tasks A, B and C in state 2. A is set to 6
	 * and started, then the recursive call starts B. The next call finds C but 2 is not below 2,
	 * so C waits until a callback frees a slot. With no task in state 2 and nothing running, the
	 * service stops itself.
	 */
	private synchronized void startNextTask() {
		DownloadTask targetTask = null;
		for (DownloadTask task : tasks.values()) {
			if (task.getState() == 2) {
				targetTask = task;
				break;
			}
		}
		if (targetTask == null) {
			if (runningTasks.size() == 0) {
				try {
					stopSelf();
				} catch (Exception e) {
				}
			}
			return;
		}
		if (runningTasks.size() < settings.getMaxConcurrent()) {
			// Returns with this task still in state 2, so in this call no task after it in the map
			// is reached.
			if (runningTasks.containsKey(targetTask.getFileItem().getFsId())) {
				Toast.makeText(this, "咦，这个文件已经在下载了", Toast.LENGTH_SHORT).show();
				return;
			}
			DownloadWorker worker = new DownloadWorker(this, progressNotifier,
					settings, targetTask);
			// Moving the task out of state 2 before recursing keeps the next scan from finding the
			// same task again.
			targetTask.setState(6);
			taskDatabase.updateState(targetTask.getFileItem().getFsId(),
					6);
			runningTasks.put(targetTask.getFileItem().getFsId(), worker);
			worker.start();
			startNextTask();
		}
	}
	
	private DownloadNotifier.TaskListener taskListener = new DownloadNotifier.TaskListener(this) {
		
		// Time of the last full task save in onProgress.
		long lastUpdate = System.currentTimeMillis();
		
		@Override
		public void onStart(long id) {
		}
		
		@Override
		public void onProgress(long id, String fileName, int progress, int total) {
			// Only the progress number is stored on every callback. The whole task is saved when
			// lastUpdate lies within the last 10 s, and each such save moves lastUpdate to now.
			// Example: lastUpdate 100000 and now 105000 gives 100000 >= 95000, so it saves.
			taskDatabase.updateProgress(id, progress);
			if (lastUpdate >= System.currentTimeMillis() - 10 * 1000) {
				lastUpdate = System.currentTimeMillis();
				DownloadTask task = tasks.get(id);
				if (task != null) {
					taskDatabase.saveTask(task);
				}
			}
		}
		
		@Override
		public void onComplete(long id) {
			// Freed first so startNextTask below sees an open slot.
			runningTasks.remove(id);
			DownloadTask task = tasks.get(id);
			if (task != null) {
				// Opening the downloaded file is best effort; any failure is ignored.
				if (task.shouldOpen()) {
					try {
						startActivity(FileOpenHelper.getOpenIntent(
								AdvDownloadService.this, task.getFileItem()
										.getLocalFile(AdvDownloadService.this,
												false)));
					} catch (Exception e) {
					}
				}
				// A finished task leaves both the map and the database, so it is never loaded
				// again.
				tasks.remove(id);
				taskDatabase.deleteTask(id);
				if (!hasDownloadingTask()) {
					if (settings.isVibrateEnabled()) {
						try {
							Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							// Pattern: wait 100 ms, vibrate 550 ms, and -1 means no repeat. The
							// error path vibrates for 800 ms instead.
							vibrator.vibrate(new long[] { 100, 550 }, -1);
						} catch (Exception e) {
						}
					}
				}
				startNextTask();
			}
		}
		
		@Override
		public void onError(long id) {
			runningTasks.remove(id);
			DownloadTask task = tasks.get(id);
			if (task != null) {
				// Moves out of state 2, so startNextTask does not retry it on its own; the resume
				// actions put it back.
				task.setState(3);
				taskDatabase.saveTask(task);
				if (!hasDownloadingTask()) {
					if (settings.isVibrateEnabled()) {
						try {
							Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				            vibrator.vibrate(new long[] {100, 800 }, -1);
						} catch (Exception e) {
						}
					}
				}
				startNextTask();
			}
		}
		
		@Override
		public void onPause(long id) {
			// Only the stored state changes here.
			taskDatabase.updateState(id, 7);
		}
		
		@Override
		public void onCancel(long id) {
			// Frees the slot, stores state 4 and moves on to the next queued task.
			runningTasks.remove(id);
			DownloadTask task = tasks.get(id);
			if (task != null) {
				task.setState(4);
				taskDatabase.saveTask(task);
				startNextTask();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; every command arrives through startService intents.
		return null;
	}
	
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky, so the system does not restart the service after killing it. The next start
		// reloads tasks from the database.
		int ret = START_NOT_STICKY;
		if (intent == null || intent.getStringExtra("action") == null) {
			try {
				stopSelf();
			} catch (Exception e) {
			}
		} else if (taskDatabase == null) {
			try {
				stopSelf();
			} catch (Exception e) {
			}
		} else {
			switch (intent.getStringExtra("action")) {
				case "add" :
					// A logged-in account is required, because its uid is stored in every new
					// task.
					AccountInfo accountInfo = new AccountPrefs(this).getAccount();
					if (accountInfo == null) {
						Toast.makeText(this, "帐号未登录", Toast.LENGTH_SHORT).show();
						break;
					}
					onWifi = NetworkUtil.isWifi(this);
					String[] fileJsons = intent.getStringArrayExtra("files");
					boolean open = intent.getBooleanExtra("open", false);
					if (fileJsons == null || fileJsons.length == 0) {
						break;
					}
					int count = 0;
					// Example: three entries, one unparsable, one already on disk and one new. The
					// first is skipped silently, the second gets a toast, and the count toast
					// reports 1. An fs id already in tasks is reported as existing and not added
					// again.
					for (String fileJson : fileJsons) {
						FileItem file;
						try {
							file = new FileItem(new JSONObject(fileJson));
						} catch (Exception e) {
							continue;
						}
						try {
							if (file.getLocalFile(this, false).exists()) {
								Toast.makeText(this, file.getName() + "已下载!", Toast.LENGTH_SHORT).show();
								continue;
							}
							DownloadTask task = new DownloadTask(file, accountInfo.getUid(), open);
							if (tasks.containsKey(task.getFileItem().getFsId())) {
								Toast.makeText(this, task.getFileItem().getName() + "任务已存在!", Toast.LENGTH_SHORT).show();
							} else {
								task.setState(2);
								taskDatabase.saveTask(task);
								tasks.put(task.getFileItem().getFsId(), task);
								count++;
							}
						} catch (Exception e) {
							Toast.makeText(this, file.getName() + "加入下载失败", Toast.LENGTH_SHORT).show();
						}
					}
					Toast.makeText(this, "成功加入" + count + "个任务", Toast.LENGTH_SHORT).show();
					break;
				case "resume" :
					// Only puts the task back in state 2; the startNextTask call at the end
					// actually starts it.
					long resumeId = intent.getLongExtra("fs_id", 0);
					if (resumeId != 0) {
						DownloadTask task = tasks.get(resumeId);
						if (task == null) {
							Toast.makeText(this, "咦，任务不存在", Toast.LENGTH_SHORT).show();
							break;
						}
						this.onWifi = NetworkUtil.isWifi(this);
	        			task.setState(2);
						taskDatabase.updateState(resumeId, 2);
					}
					break;
				case "resume_all" :
					onWifi = NetworkUtil.isWifi(this);
					for (DownloadTask task : tasks.values()) {
						// Only tasks whose canResume allows it are requeued, and each one's
						// notification is updated.
						if (task.canResume()) {
	            			task.setState(2);
							taskDatabase.updateState(task.getFileItem().getFsId(), 2);
							progressNotifier.notifyResumed(task.getFileItem().getFsId());
						}
	            	}
					break;
				case "pause_all" :
					// Tasks without a worker that canPause allows go to state 4. Every running
					// worker is then interrupted and marked 7, which the paused action checks.
					for (DownloadTask task : tasks.values()) {
						if (!runningTasks.containsKey(task.getFileItem().getFsId())) {
							if (task.canPause()) {
		            			task.setState(4);
								taskDatabase.updateState(task.getFileItem().getFsId(), 4);
								progressNotifier.notifyPaused(task.getFileItem().getFsId());
							}
						}
	            	}
	            	for (DownloadWorker worker : runningTasks.values()) {
	        			worker.interrupt();
	        			worker.getTask().setState(7);
						taskDatabase.updateState(worker.getTask().getFileItem().getFsId(), 7);
						progressNotifier.notifyStopped(worker.getTask().getFileItem().getFsId());
	            	}
	            	break;
				case "paused" :
					long pausedId = intent.getLongExtra("fs_id", 0);
					if (pausedId != 0) {
	            		// Without a worker the task just goes to state 4. A worker already in 7
	            		// only gets a toast. Otherwise the worker is interrupted and marked 7. The
	            		// first two branches return without calling startNextTask.
	            		DownloadWorker worker = runningTasks.get(pausedId);
	            		if (worker == null) {
	            			DownloadTask task = tasks.get(pausedId);
	            			if (task != null) {
		            			task.setState(4);
								taskDatabase.updateState(pausedId, 4);
	            			}
	            			return ret;
	            		} else if (worker.getTask().getState() == 7) {
	            			// state 7: a pause was already requested for this worker
	            			Toast.makeText(this, "别急，正在暂停", Toast.LENGTH_SHORT).show();
	            			return ret;
	            		} else {
		        			worker.interrupt();
		        			worker.getTask().setState(7);
							taskDatabase.updateState(worker.getTask().getFileItem().getFsId(), 7);
	            		}
	            	}
					break;
				case "delete" :
					long[] ids = intent.getLongArrayExtra("fs_ids");
					if (ids == null || ids.length == 0) {
						break;
					}
					// A running task is refused with a toast. Otherwise the task and its local
					// file are removed, and the database row is deleted even when no task was in
					// memory.
					for (long fsId : ids) {
		            	if (runningTasks.containsKey(fsId)) {
		            		Toast.makeText(this, "删除失败，这个任务正在下载", Toast.LENGTH_SHORT).show();
		            	} else {
		                	DownloadTask task = tasks.remove(fsId);
		                	if (task != null) {
		            			try {
									File file = task.getFileItem().getLocalFile(
											this, true);
		            				if (file.exists()) {
			            				file.delete();
		            				}
			            		} catch (FileAccessException e) {
									e.printStackTrace();
								}
		            		}
		                	taskDatabase.deleteTask(fsId);
		            	}
					}
					break;
				case "check" :
					// Does nothing itself; the startNextTask call below starts queued work or
					// stops an idle service.
					break;
				default:
					// An unknown action stops the service only when no worker is running, and
					// skips startNextTask.
					try {
						if (runningTasks.size() == 0) {
							stopSelf();
						}
					} catch (Exception e) {
					}
					return ret;
			}
			// Every handled action that does not return early ends here, so state changes made
			// above take effect at once.
			startNextTask();
		}
        return ret;
	}
	
    private void showForegroundNotification() {
        try {
            // Built on the download channel; tapping it opens DownloadCenterActivity.
            // startForeground needs a non-zero id, and any failure here is ignored.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_download");
            mBuilder.setSmallIcon(R.drawable.icon_notification);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            mBuilder.setContentTitle("下载服务正在运行");
            mBuilder.setContentText("点击查看详情");
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, DownloadCenterActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(0x4ba, mBuilder.build());
        } catch (Exception e) {
        }
    }

    @Override
	public synchronized void onDestroy() {
		// Stops listening for worker callbacks. Receiver removal and stopForeground share one try,
		// and errors are ignored.
		taskListener.unregister();
		try {
			unregisterReceiver(connectivityReceiver);
			stopForeground(true);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
