/*
 * Runs a keyword search over network-disk share listings and shows the results page by page in a
 * list, with header controls for result type, search engine, filter and a link-validity scan.
 * search and every header change set page to 1 and call loadResults, which sets the shared
 * searching flag, takes a new token, clears the list on page 1 and passes the request to
 * SearchItem.startSearch. Its callback appends the items, advances page and may open the no-result
 * dialog. The validity scan checks one item at a time through checkNextItem and onCheckResult,
 * starting from the first visible row with a 300 ms pause between items, and shares checkPosition,
 * checkingItem and checkStopped. The type dialog, engine dialog and search refuse to act while
 * searching is set.
 */
package com.pelririo.main.baiduyundownload.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.AdInfo;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.appdownload.DownloadService;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.search.filter.FilterActivity;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;
import com.pelririo.main.baiduyundownload.search.sources.SearchItem;
import com.pelririo.main.baiduyundownload.search.adapter.LoadingAnimation;
import com.pelririo.main.baiduyundownload.search.adapter.NetSearchResultAdapter;
import com.pelririo.main.baiduyundownload.search.adapter.SearchSourceSettings;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class SearchNetFragment extends SearchBaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView typeText;
    private View typeHeader;
    private TextView sourceText;
    private TextView counterText;
    private View sourceHeader;
    private LinearLayout validCheckerView;
    private TextView validCheckHintText;
    private ImageView validCheckIcon;
    private ImageView filterIcon;
    private LinearLayout rootView;

    private NetSearchResultAdapter resultAdapter;
    /**
     * Set by loadResults before each request and cleared only by the callbacks of the current
     * token; while it is set, loadResults returns early.
     */
    private boolean searching = false;
    /**
     * Number of the latest search request. An answer carrying an older number belongs to a search
     * that a new filter replaced, and is dropped.
     */
    private int searchToken = 0;
    /**
     * Empty until search accepts a keyword; loadResults sends nothing while it is empty, so
     * scrolling or tapping the footer before the first search only refreshes the list.
     */
    private String keyword = "";
    /**
     * Next page to request; page 1 also means the list is cleared first. onResults increments it
     * after every answer, including an empty one, so it is 2 right after the first answer.
     */
    private int page = 1;
    /**
     * Adapter position of the next item the validity scan will check.
     */
    private int checkPosition = 0;
    /**
     * checkingItem is true while one item's link chain is in flight, so a second call cannot start
     * a parallel check. checkStopped is true when no scan is running or the user stopped it, and
     * onCheckResult drops results that arrive after that.
     */
    private boolean checkingItem = false, checkStopped = true;
    /**
     * Valid items found in the current scan; the scan stops once this exceeds 20, that is, at the
     * 21st valid item.
     */
    private int validCount = 0;
    /**
     * Sent with every search request and replaced by the filter screen's result; isEmpty decides
     * whether an empty page gets the remove-filters toast.
     */
    private SearchFilter filter = new SearchFilter();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SearchHomeActivity.REQUEST_FILTER:
                    try {
                        // A failed lookup or cast is swallowed, and the previous filter stays in
                        // place.
                        filter = (SearchFilter) data.getSerializableExtra("filter");
                    } catch (Exception e) {/**/}
                    // A new filter restarts from page 1, so the list is cleared instead of
                    // appended to. A search still in flight is replaced, and its answer dropped.
                    page = 1;
                    // Clearing the flag is what lets loadResults pass its guard at once. Its token
                    // increment then makes the older request's callbacks return early.
                    searching = false;
                    loadResults();
                    break;
                default:
                    break;
            }
        }
    }

    // Menu item selections are handled by the result adapter
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        resultAdapter.openItemFromMenu(item);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is cached, so a recreated fragment view reuses the same views,
        // listeners and adapter instead of building new ones.
        if (rootView != null) return rootView;

        rootView = (LinearLayout) inflater.inflate(R.layout.activity_search_fragment_net, null);
        recyclerView = rootView.findViewById(R.id.search_net_recycler_view);
        typeText = rootView.findViewById(R.id.search_net_header_type_tv);
        typeHeader = rootView.findViewById(R.id.search_net_header_type);
        sourceText = rootView.findViewById(R.id.search_net_header_source_tv);
        sourceHeader = rootView.findViewById(R.id.search_net_header_source);
        counterText = rootView.findViewById(R.id.search_net_header_counter);
        validCheckerView = rootView.findViewById(R.id.search_net_header_valid_checker);
        validCheckHintText = rootView.findViewById(R.id.search_net_header_valid_check_hint);
        validCheckIcon = rootView.findViewById(R.id.search_net_header_valid_check_icon);
        filterIcon = rootView.findViewById(R.id.search_net_header_filter);
        validCheckerView.setOnClickListener(this);
        filterIcon.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Tapping the footer hint calls loadResults for the current page. After an error page was
        // not advanced, so this retries the same page. Tapping the footer source entry opens the
        // same engine dialog as the header.
        recyclerView.setAdapter(resultAdapter = new NetSearchResultAdapter(activity, new NetSearchResultAdapter.SearchFooterListener() {
            @Override
            public void onHintClick() {
                loadResults();
            }

            @Override
            public void onSourceClick() {
                sourceHeader.performClick();
            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records whether the last scroll delta was downward, so a scroll that ends at the
            // bottom loads the next page only when the list was moving down.
            boolean scrolling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Load the next page once scrolling down stops at the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1 &&
                        scrolling && resultAdapter.hasMore()) {
                    loadResults();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolling = dy > 0;
            }
        });
        SearchSourceSettings settings = new SearchSourceSettings(activity);
        typeText.setText(settings.getNetTypeName());
        sourceText.setText(settings.getSourceName());
        typeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity == null) return;
                SearchSourceSettings settings = new SearchSourceSettings(activity);
                // The stored type index is preselected. A choice made while a search runs keeps
                // the dialog open and shows a toast; otherwise selectSearchType saves the choice
                // and reloads from page 1.
                new AlertDialog.Builder(activity).setTitle("选择搜索类型").setSingleChoiceItems(SearchSourceSettings.types, settings.getNetType(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (searching) {
                            Toast.makeText(activity, "还在搜索，请先等待搜索结束再试", Toast.LENGTH_SHORT).show();
                        } else {
                            selectSearchType(which);
                            dialog.dismiss();
                        }
                    }
                }).show();
            }
        });
        sourceHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity == null) return;

                final AdInfo adInfo = new AppUpdateCache(activity).getAppInfo();
                final String[] engineNames;
                // Append the promoted app as an extra engine entry when it is not installed yet
                if (adInfo != null && adInfo.isHidden() && !PackageUtils.isPackageInstalled(activity, adInfo.getTargetPackageName())
                        && !TextUtils.isEmpty(adInfo.getSearchTitle()) && !TextUtils.isEmpty(adInfo.getSearchUrl())) {
                    // Example: with N built-in names the array has N+1 slots and the promoted
                    // title sits at index N, which the click handler recognises as which >= N.
                    engineNames = new String[SearchSourceSettings.sourceNames.length + 1];
                    System.arraycopy(SearchSourceSettings.sourceNames, 0, engineNames, 0, SearchSourceSettings.sourceNames.length);
                    engineNames[SearchSourceSettings.sourceNames.length] = adInfo.getSearchTitle();
                } else {
                    engineNames = SearchSourceSettings.sourceNames;
                }

                new AlertDialog.Builder(activity).setTitle("选择网盘搜索引擎").setSingleChoiceItems(engineNames, new SearchSourceSettings(activity).getSource(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (searching) {
                                    Toast.makeText(activity, "还在搜索，请先等待搜索结束再试", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();
                                // The extra entry never changes the stored source. It only shows a
                                // prompt whose install button logs an analytics event with the
                                // package and URL, then starts DownloadService with the title, URL
                                // and file name.
                                if (which >= SearchSourceSettings.sourceNames.length) {
                                    if (adInfo != null && !TextUtils.isEmpty(adInfo.getSearchTitle())
                                            && !TextUtils.isEmpty(adInfo.getSearchDesc())) {
                                        new AlertDialog.Builder(activity).setTitle("提示").setMessage(adInfo.getSearchDesc())
                                                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                        map.put("package", adInfo.getTargetPackageName());
                                                        map.put("url", adInfo.getSearchUrl());
                                                        MobclickAgent.onEvent(activity, SplashActivity.EVENT_TT_CLICK_SEARCH, map);
                                                        activity.startService(DownloadService.createDownloadIntent(activity,
                                                                adInfo.getSearchTitle(), adInfo.getSearchUrl(),
                                                                adInfo.getFileName(), null, null));
                                                    }
                                                }).setCancelable(true).show();
                                    }
                                } else {
                                    SearchSourceSettings settings = new SearchSourceSettings(activity);
                                    // The reload is gated on setSource returning true. Only then
                                    // are the header label refreshed and the search restarted from
                                    // page 1.
                                    if (settings.setSource(which)) {
                                        sourceText.setText(settings.getSourceName());
                                        page = 1;
                                        loadResults();
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
        return rootView;
    }

    /**
     * Saves the type index, refreshes the header label and restarts from page 1. Both the type
     * dialog and the no-result dialog call it, the latter with index 0.
     */
    private void selectSearchType(int which) {
        SearchSourceSettings settings = new SearchSourceSettings(activity);
        settings.setNetType(which);
        typeText.setText(settings.getNetTypeName());
        page = 1;
        loadResults();
    }

    @Override
    void search(String keyword) {
        // The hint text serves as the scan's running flag. Resetting it and setting checkStopped
        // stops the scan, and onCheckResult then drops any result still in flight.
        if (validCheckHintText.getText().equals("检查中")) {
            validCheckHintText.setText("有效性");
            checkStopped = true;
            validCheckIcon.clearAnimation();
        }

        if (searching) {
            Toast.makeText(activity, "还在搜索，请先等待", Toast.LENGTH_SHORT).show();
        } else if (keyword.replace("：", ":").startsWith("来自:")) {
            Toast.makeText(activity, "没有搜索到结果，请更换关键字", Toast.LENGTH_SHORT).show();
        } else {
            this.keyword = keyword;
            page = 1;
            loadResults();
        }
    }

    void loadResults() {
        // Runs before the guards, so callers stopped by the early return still get a list refresh.
        resultAdapter.notifyDataSetChanged();
        if (keyword == null || keyword.equals("") || searching) {
            return;
        }
        searching = true;
        // Each callback compares this captured value with the field, so only the newest request
        // may update the list.
        final int token = ++searchToken;
        if (page == 1) {
            // Only page 1 clears the list; later pages append to it.
            resultAdapter.clear();
        }
        resultAdapter.setHint("正在加载...");
        SearchItem.startSearch(activity, keyword, page, filter, new SearchItem.SearchCallback() {
            @Override
            public void onResults(List<SearchItem> resultList, String resultsFound) {
                if (token != searchToken) return;
                searching = false;
                counterText.setText(resultsFound);
                resultAdapter.addItems(resultList);
                // The remove-filters toast appears only when a page comes back empty and a filter
                // is set.
                if (resultList.size() == 0 && !filter.isEmpty()) {
                    Toast.makeText(activity, "去掉筛选条件试试哦~", Toast.LENGTH_SHORT).show();
                }
                if (resultList.size() != 0) {
                    resultAdapter.setHint("点击加载下一页");
                } else {
                    resultAdapter.setHint("没有了呢~");
                }
                page++;
                // Example: the first request (page 1) returns no items, page becomes 2, and the
                // no-result dialog opens. An empty page 3 makes page 4 and only sets the
                // end-of-list hint.
                if (resultList.size() == 0 && page == 2) {
                    showNoResultDialog();
                }
            }

            @Override
            public void onError(String err) {
                if (token != searchToken) return;
                searching = false;
                // page is not advanced on error, so a retry from the footer asks for the same
                // page. A failure on page 1 opens the no-result dialog.
                if (page == 1) {
                    showNoResultDialog();
                }
                resultAdapter.setHint(err + "，点击重试");
            }
        });
    }

    /**
     * When a specific type (index other than 0) is set, offers to switch to all types; the dialog
     * is skipped if the activity is finishing. With type 0 it clears the counter, opens the engine
     * dialog through performClick and suggests switching engines.
     */
    private void showNoResultDialog() {
        final SearchSourceSettings settings = new SearchSourceSettings(activity);
        if (settings.getNetType() != 0) {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setTitle("未找到结果")
                        .setMessage("当前设置为仅搜索" + settings.getNetTypeName() + ",然而未搜到结果，是否更改为搜索全部类型？")
                        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectSearchType(0);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        } else {
            counterText.setText("");
            sourceHeader.performClick();
            Toast.makeText(activity, "请尝试切换搜索引擎", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_net_header_filter:
                // The request code is REQUEST_FILTER, the case that onActivityResult handles to
                // install the returned filter.
                activity.startActivityForResult(FilterActivity.launch(activity, filter), SearchHomeActivity.REQUEST_FILTER);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.search_net_header_valid_checker:
                // The scan is refused outright for this one source name.
                if (new SearchSourceSettings(activity).getSourceName().equals("呆木瓜")) {
                    Toast.makeText(activity, "呆木瓜不允许检查有效性", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The hint text doubles as scan state: one value means idle and the other means
                // running, so each tap toggles between the two.
                if (validCheckHintText.getText().equals("有效性")) {
                    // A count of one or less is treated as having no results, so a list holding at
                    // most one row cannot be scanned.
                    if (resultAdapter.getItemCount() <= 1) {
                        Toast.makeText(activity, "请先搜索资源", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    validCheckHintText.setText("检查中");
                    checkStopped = false;
                    validCount = 0;
                    // The scan starts at the first visible row and moves down from there.
                    checkPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    checkNextItem();
                    Animation anim = new LoadingAnimation(10);
                    anim.setDuration(1000);
                    anim.setRepeatCount(Animation.INFINITE);
                    validCheckIcon.startAnimation(anim);
                } else {
                    validCheckHintText.setText("有效性");
                    checkStopped = true;
                    validCheckIcon.clearAnimation();
                }
                break;
        }
    }

    private void checkNextItem() {
        // A null item ends the scan. At position 0 this means there is nothing to check; anywhere
        // else it means the end of the list was reached.
        final SearchItem item = resultAdapter.getItem(checkPosition);
        if (item == null) {
            Toast.makeText(activity, checkPosition == 0 ? "请先搜索资源" : "扫描到头了呢~", Toast.LENGTH_SHORT).show();
            validCheckHintText.setText("有效性");
            checkStopped = true;
            validCheckIcon.clearAnimation();
            return;
        }
        // This guard comes after the end-of-list check, so running past the end stops the scan
        // even when a stop has already been requested.
        if (checkingItem || checkStopped) return;
        checkingItem = true;
        // Resolve the share link, then list its files to see whether it still has content
        item.resolveLink(activity, new SearchItem.LinkCallback() {
            @Override
            public void onLink(String link) {
                LinkResolver.resolveShareUrl(activity, link,
                        new LinkResolver.ShareResolvedCallback() {
                            @Override
                            public void onShareResolved(ShareInfo shareInfo) {
                                LinkResolver.listShareFiles(activity, null, shareInfo.getShareId(), shareInfo.getUk(), null, 1,
                                        new LinkResolver.ResultCallback<List<CloudFile>>() {
                                            @Override
                                            public void onSuccess(List<CloudFile> result) {
                                                // An item counts as valid only if page 1 of its
                                                // share listing holds at least one file; a failure
                                                // at any of the three steps marks it invalid.
                                                onCheckResult(item, result.size() != 0);
                                            }

                                            @Override
                                            public void onError(String message) {
                                                onCheckResult(item, false);
                                            }
                                        });
                            }

                            @Override
                            public void onError(String message) {
                                onCheckResult(item, false);
                            }
                        });
            }

            @Override
            public void onError(String error) {
                onCheckResult(item, false);
            }
        });
    }

    private void onCheckResult(SearchItem item, boolean valid) {
        // Cleared before the stop check, so a result that arrives after a stop still frees the
        // guard for the next scan.
        checkingItem = false;
        if (checkStopped) return;
        // 2 marks the item as valid, 3 as invalid
        item.setValidity(valid ? 2 : 3);
        checkPosition++;
        if (valid) validCount++;
        resultAdapter.notifyDataSetChanged();
        // Example: the 21st valid item makes validCount 21, which exceeds 20, so the scan stops
        // and shows a toast instead of scheduling the next check.
        if (validCount > 20) {
            Toast.makeText(activity, "都找到20个有效资源了,还继续?", Toast.LENGTH_SHORT).show();
            validCheckHintText.setText("有效性");
            checkStopped = true;
            validCheckIcon.clearAnimation();
        } else {
            // The next check is posted 300 ms later through a Handler on the current thread's
            // looper, which spaces the requests apart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNextItem();
                }
            }, 300);
        }
    }
}
