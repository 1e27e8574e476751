/*
 * Shows the user's followed accounts in a pull-to-refresh list, loading them 20 at a time through
 * LinkResolver as the list is scrolled to its end. loadPersons is the one path for every load: the
 * first call at view creation, each swipe refresh and each scroll to the bottom. It shares page,
 * totalCount, loading and requestGeneration with its callbacks to stop overlapping requests, stop
 * after the last page and drop replies sent before a refresh. Context-menu choices on the rows are
 * passed to the adapter.
 */
package com.pelririo.main.baiduyundownload.feed.follow;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.feed.BaseFeedFragment;
import com.pelririo.main.baiduyundownload.home.utils.CacheStore;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.List;

public class FollowFragment extends BaseFeedFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private TextView countView;
    /**
     * Next page to request, starting at 1; advanced only after a successful reply.
     */
    private int page = 1;

    /**
     * Time of the previous tap on the count view and the length of the current quick-tap run.
     */
    private long lastClickTime;
    private int clickCount;

    /**
     * True while a request is in flight; blocks loadPersons from sending another.
     */
    private boolean loading = false;
    /**
     * Raised on each refresh; callbacks compare it with the value captured when their request was
     * sent.
     */
    private int requestGeneration = 0;
    private FollowAdapter adapter;

    /**
     * Total reported by the last reply; bounds how many pages are requested.
     */
    private int totalCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_follow_list, null);
        initViews();

        // Tapping the count repeatedly in quick succession resets the cache.
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps must come less than 2000 ms apart. The first tap sets the count to 0, the
                // next five raise it to 5, and the seventh quick tap resets the cache and sets the
                // count back to 0; any slower tap starts the run over.
                if (System.currentTimeMillis()-lastClickTime < 2000) {
                    if (clickCount <5) {
                        clickCount++;
                    } else {
                        clickCount = 0;
                        CacheStore cacheStore = new CacheStore(context);
                        cacheStore.reset();
                        Toast.makeText(context, "OK", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    clickCount = 0;
                }

                lastClickTime = System.currentTimeMillis();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter = new FollowAdapter(context));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            boolean scrollingDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loading waits until scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads only when the last item is visible and the latest scroll moved down,
                    // so coming to rest at the bottom after an upward scroll does not trigger a
                    // load.
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                        if (scrollingDown) {
                            loadPersons();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollingDown = dy > 0;
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page, totalCount and loading lets the guard in loadPersons pass and
                // makes it clear the followed list before page 1 is requested. The new generation
                // makes a reply still on its way be ignored.
                page = 1;
                totalCount = 0;
                requestGeneration++;
                loading = false;
                loadPersons();
            }
        });

        loadPersons();
        return rootView;
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.follow_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.follow_list_swipe_refresh_layout);
        countView = rootView.findViewById(R.id.follow_list_count);
    }

    private void loadPersons() {
        // Pages hold 20 persons; stop once every page has been loaded.
        if (loading || totalCount < ((page - 1) * 20)) {
            // With totalCount 45, page 3 passes because 45 is not below 40; once page becomes 4,
            // 45 < 60 and loading stops. The first load passes with both values at 0.
            return;
        }

        // A page-1 load empties the followed section first so a refresh replaces it instead of
        // appending to it.
        if (page == 1) {
            adapter.clearPersons();
        }

        loading = true;
        final int generation = requestGeneration;
        refreshLayout.setRefreshing(true);
        LinkResolver.loadFollowPageWithLogin(context, page, new LinkResolver.PairCallback<Integer, List<PersonInfo>>() {
            @Override
            public void onResult(Integer total, List<PersonInfo> persons) {
                // A reply to a request sent before the latest refresh is dropped without touching
                // any state.
                if (generation != requestGeneration) {
                    return;
                }
                totalCount = total;
                countView.setText(totalCount + "个订阅");
                loading = false;
                refreshLayout.setRefreshing(false);
                adapter.addPersons(persons);
                // The page advances only here, so after an error the next load asks for the same
                // page again.
                page++;
            }

            @Override
            public void onError(String errorMessage) {
                if (generation != requestGeneration) {
                    return;
                }
                loading = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void setGridMode(boolean linear) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no adapter yet, the event is reported as handled.
        return adapter != null ? adapter.handleMenuItem(item) : true;
    }
}
