/*
 * Hosts the search screen: a tab pager of search pages under a shared search box, plus a
 * navigation button whose role depends on login state. onCreate sets loginState from AccountPrefs,
 * restores the last keyword and wires Enter to onClick. onClick either runs a special command
 * keyword or forwards the keyword to the current page. onActivityResult passes results to the
 * share SDK and the pager, then may upgrade loginState; onOptionsItemSelected and onBackPressed
 * branch on that state.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelririo.main.baiduyundownload.R;
import com.umeng.socialize.UMShareAPI;

import unnamed.AccountManager;
import unnamed.KeyboardUtils;
import unnamed.AccountPrefs;
import unnamed.SearchPage;
import unnamed.SearchHistory;
import unnamed.SearchPagerAdapter;

public class SearchHomeActivity extends BaseActivity {
    private TabLayout tabs;
    private ViewPager viewPager;
    private EditText searchInput;
    private ImageView submitButton;

    private SearchPagerAdapter pagerAdapter;

    /**
     * 1 means a user was found at creation, 3 means none was, and 2 means one appeared after
     * starting from 3; only onActivityResult moves 3 to 2.
     */
    private int loginState=1;

    public SearchHomeActivity() {
        super();
        // themeChecked is an inherited field set before onCreate runs.
        themeChecked=true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the share SDK and the pager's pages before the login check,
        // whatever the request code.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);
        pagerAdapter.onActivityResult(requestCode, resultCode, data);

        // After a login attempt started from state 3, stored user info moves the state to 2 so the
        // home button opens the change-user screen next time.
        if(loginState==3){
            AccountPrefs prefs=new AccountPrefs(this);
            if(prefs.getUserInfo()!=null){
                loginState=2;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_home);

        //检测登录状态
        AccountPrefs prefs=new AccountPrefs(this);
        // Without stored user info the home button becomes a login entry; with it the state stays
        // 1.
        if(prefs.getUserInfo()==null) {
            loginState = 3;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        Drawable drawable=toolbar.getNavigationIcon();
        if(drawable!=null) {
            drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            // The login icon replaces the tinted arrow in states other than 1, and only when the
            // toolbar already had a navigation icon.
            if(loginState!=1)
                toolbar.setNavigationIcon(R.drawable.icon_login);
        }

        bindViews();
        // Set before anything else can finish the activity, so a plain back press still reports
        // RESULT_OK.
        setResult(RESULT_OK);

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                searchInput.setHint(pagerAdapter.getHint(i));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The last submitted keyword is kept in a static field, so it refills the box each time
        // this screen is created; null becomes empty so length() is safe.
        String keyword = SearchHistory.lastKeyword;
        if (keyword == null)
            keyword = "";
        // The pager opens on its second tab without a scroll animation.
        viewPager.setCurrentItem(1,false);
        searchInput.setText(keyword);
        searchInput.setSelection(keyword.length());
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch(keyCode){
                    case KeyEvent.KEYCODE_ENTER:
                        if(event.getAction()== KeyEvent.ACTION_UP){
                            onClick(submitButton);
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * Keywords are saved to SearchHistory before dispatch, so even command keywords are restored
     * next time.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_submit:
                String keyword = searchInput.getText().toString();
                KeyboardUtils.hide(this, searchInput);
                if (!keyword.equals("")) {
                    SearchHistory.lastKeyword = keyword;
                    // The three command keywords open developer screens or clear the donate
                    // history instead of searching; anything else goes to the current page.
                    switch (keyword){
                        case "#开发者选项":
                            startActivity(new Intent(this,DeveloperActivity.class));
                            break;
                        case "#donate":
                            startActivity(new Intent(this,DeveloperDonateActivity.class));
                            break;
                        case "#deleteDonateHistory":
                            AccountManager accountManager=new AccountManager(this);
                            accountManager.clearDonateHistory();
                            break;
                        default:
                            SearchPage page=pagerAdapter.getPage(viewPager.getCurrentItem());
                            // getPage can return null, in which case the keyword is stored but no
                            // search runs.
                            if(page!=null)
                                page.search(keyword);
                    }
                }
                break;
        }
    }

    private void bindViews() {
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        searchInput = (EditText) findViewById(R.id.search_edit_key);
        submitButton = (ImageView) findViewById(R.id.search_submit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In state 1 the home button closes the screen; in state 3 it starts login and in state 2
        // the change-user screen, both with request code 1000, whose result reaches
        // onActivityResult.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(loginState==1)
                    finish();
                else if(loginState==3){
                    startActivityForResult(CommonWebViewActivity.launchLogin(this),1000);
                } else if(loginState==2){
                    startActivityForResult(new Intent(this,ChangeUserActivity.class),1000);
                }
                break;
        }
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    @Override
    public void onBackPressed() {
        // In states 2 and 3 the activity finishes itself and returns a flag extra, 32 for state 2
        // and 64 for state 3; state 1 uses the default back behaviour.
        if (loginState != 1) {
            int result=0;
            if(loginState==3){
                result=64;
            } else if(loginState==2){
                result=32;
            }
            Intent intent = new Intent();
            intent.putExtra("flag", result);
            setResult(RESULT_OK,intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
