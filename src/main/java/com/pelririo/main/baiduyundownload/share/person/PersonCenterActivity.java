/*
 * Shows one user's profile and, in friend mode, a paged list of session messages in a RecyclerView
 * backed by PersonCenterAdapter. onCreate reads the "uk" and "friend_mode" extras and loads the
 * profile. In friend mode, paging starts only after the profile arrives, and more pages are
 * requested when a downward scroll stops near the end of the list. nextCursor and loadingMore keep
 * one page request in flight and stop paging once the server returns no cursor. Changes reported
 * through the notify methods, or by a child activity through request 1000, are OR-ed into
 * resultFlags, which back navigation returns to the caller.
 */
package com.pelririo.main.baiduyundownload.share.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.center.PersonCenterAdapter;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.pelririo.main.baiduyundownload.share.person.message.PersonMessage;

import java.util.List;

public class PersonCenterActivity extends BaseActivity {

	private RecyclerView recyclerView;
	private PersonCenterAdapter adapter;
	private String userKey;
	/**
	 * Bit set of FallbackActivity flags for the caller. 0 means nothing changed and no result is
	 * set.
	 */
	private int resultFlags = 0;
	private boolean friendMode;
	/**
	 * null asks for the first page. "" means no further pages exist.
	 */
	private String nextCursor = null;
	private boolean loadingMore = false;

	@Override
	public void onBackPressed() {
		// When flags are set, they are returned under "flag". Otherwise the default back handling
		// runs.
		if (resultFlags != 0) {
			setResult(Activity.RESULT_OK, new Intent().putExtra("flag", resultFlags));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SEND_FILE: {
				String[] files = data.getStringArrayExtra("files");
				// An empty or missing selection sends nothing.
				if (files == null || files.length == 0) {
					return;
				}
				// The message needs the profile's nick name, so the send is skipped until the
				// profile has loaded.
				PersonInfo personInfo = adapter.getUserProfile();
				if (personInfo == null) {
					return;
				}
				LinkResolver.sendMessage(this, userKey, personInfo.getNickName(), files, new LinkResolver.ResultCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						Toast.makeText(PersonCenterActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(String msg) {
						Toast.makeText(PersonCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;

			case 1000:{
				if (data != null) {
					// |= keeps the bits collected earlier, so several child results add up.
					resultFlags |= data.getIntExtra("flag", 0);
				}
			}
			break;
			}
		}
	}

	public static final int REQUEST_SEND_FILE = 2;

	/**
	 * uk must be non-empty, otherwise onCreate shows an error and finishes at once.
	 */
	public static Intent launch(Context context, String uk,boolean friendMode) {
		Intent intent = new Intent(context, PersonCenterActivity.class);
		intent.putExtra("uk", uk);
		intent.putExtra("friend_mode", friendMode);
		return intent;
	}

	public static Intent launch(Context context, String uk) {
		return launch(context, uk,false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center);
		userKey = getIntent().getStringExtra("uk");
		friendMode = getIntent().getBooleanExtra("friend_mode", false);
		// A missing or empty key ends the activity before any views are bound or requests are
		// made.
		if (userKey == null || userKey.equals("")) {
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		bindViews();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PersonCenterAdapter(this);
		recyclerView.setAdapter(adapter);
		// in friend mode, load the next page when scrolling down stops near the end of the list
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			// This holds the direction of the last scroll delta; positive dy sets it.
			boolean scrollingDown = false;

			@Override
			public void onScrolled(RecyclerView recyclerview, int dx, int dy) {
				super.onScrolled(recyclerview, dx, dy);
				scrollingDown = dy>0;
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
				super.onScrollStateChanged(recyclerview, newState);
				final LinearLayoutManager lm = (LinearLayoutManager) recyclerview.getLayoutManager();
				// Loads more only when all of these hold: the scroll has come to rest, the last
				// visible item is within the last four (with 20 items, position 16 or later), the
				// last delta was downward, and friend mode is on.
				if (newState == RecyclerView.SCROLL_STATE_IDLE
					&& lm.findLastVisibleItemPosition() >= lm.getItemCount() - 4
					&& scrollingDown
					&& friendMode) {
						loadMore();
				}
			}
		});
		loadInfo();
	}

	private void loadInfo() {
		LinkResolver.fetchUserInfo(this, userKey,friendMode,new LinkResolver.ResultCallback<PersonInfo>() {
			@Override
			public void onSuccess(PersonInfo result) {
				adapter.bindProfile(result,friendMode);
				// Paging starts only after the profile loads. A failed profile load starts no
				// paging.
				if(friendMode) {
					loadMore();
				}
			}

			@Override
			public void onError(String msg) {
				adapter.setLoadingText(msg);
				Toast.makeText(PersonCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void loadMore() {
		// an empty cursor means there are no more pages
		if ((nextCursor!=null && nextCursor.equals("")) || loadingMore) {
			return;
		}
		loadingMore = true;
		LinkResolver.loadSessionMessages(this, userKey,nextCursor,new LinkResolver.PairCallback<List<PersonMessage>,String>() {
			@Override
			public void onResult(List<PersonMessage> list,String newCursor) {
				loadingMore = false;
				// A null cursor is stored as "", so every later loadMore call returns early.
				nextCursor = newCursor == null? "":newCursor;
				adapter.addFiles(list);
			}

			@Override
			public void onError(String msg) {
				// The cursor stays unchanged on error, so the next trigger asks for the same page
				// again.
				loadingMore = false;
				adapter.setLoadingText(msg);
				Toast.makeText(PersonCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void bindViews() {
		recyclerView = findViewById(R.id.person_center_recycler_view);
	}

	public void onClick(View v) {
		switch (v.getId()){
		// Both views close the screen through onBackPressed, so any collected resultFlags are
		// still returned.
		case R.id.person_center_root:
		case R.id.person_center_cancel:{
			onBackPressed();
		}
		break;
		}
	}

	public void notifyFriendChange() {
		this.resultFlags |= FallbackActivity.FLAG_UPDATE_FRIEND;
	}

	public void notifyDynamicChange() {
		this.resultFlags |= FallbackActivity.FLAG_UPDATE_DYNAMIC;
	}
}
