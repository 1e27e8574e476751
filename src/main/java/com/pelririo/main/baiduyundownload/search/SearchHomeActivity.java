/*
 * Hosts the search screen: a toolbar with a keyword box above tabs whose fragments do the
 * searching. onCreate builds the ViewPager from SearchPagerAdapter, restores the last keyword from
 * SearchCache and routes the Enter key to onClick. onClick stores the keyword and opens another
 * screen for a few special keywords. Otherwise it calls search() on the fragment of the current
 * tab. Activity results go first to UMShareAPI and then to the tabs through the pager adapter, and
 * onDestroy releases UMShareAPI.
 */
package com.pelririo.main.baiduyundownload.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekModifyActivity;
import com.pelririo.main.baiduyundownload.search.adapter.SearchCache;
import com.pelririo.main.baiduyundownload.search.adapter.SearchPagerAdapter;
import com.pelririo.main.baiduyundownload.setting.DeveloperActivity;
import com.pelririo.main.baiduyundownload.setting.donate.list.DeveloperDonateActivity;
import com.umeng.socialize.UMShareAPI;

public class SearchHomeActivity extends BaseActivity {
    public static final int REQUEST_VCODE_INPUT = 1;
    public static final int REQUEST_FILTER = 2;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EditText searchEdit;
    private ImageView searchButton;

    private SearchPagerAdapter pagerAdapter;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
        // Every result, whatever its request code, is passed to both UMShareAPI and the tabs.
        pagerAdapter.forwardActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the UMShareAPI.get(this) use in onActivityResult.
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_home);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon may be absent; when present it is tinted white to show on the
        // toolbar.
        if(toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initViews();
        // Set up front, so leaving by back or the home button still reports RESULT_OK to the
        // caller.
        setResult(RESULT_OK);
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The hint follows the selected tab, taking its text from the pager adapter.
                searchEdit.setHint(pagerAdapter.getHint(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // SearchCache.keyword is null before any search; the box then starts empty. After
        // restoring, the cursor is placed after the text.
        String lastKeyWord = SearchCache.keyword;
        if(lastKeyWord == null)
            lastKeyWord = "";
        // Opens on the tab at index 1 without a page animation.
        viewPager.setCurrentItem(1, false);

        searchEdit.setText(lastKeyWord);
        searchEdit.setSelection(lastKeyWord.length());
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                switch (keyCode){
                    case KeyEvent.KEYCODE_ENTER:// 修改回车键功能
                        // Enter sends both down and up events, and only ACTION_UP submits, so one
                        // press searches once. Returning true for both events keeps the EditText
                        // from acting on Enter itself.
                        if(keyEvent.getAction() == KeyEvent.ACTION_UP)
                            onClick(searchButton);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    public void onClick(View v){
        switch (v.getId()){

            case R.id.search_submit:
                String keyword = searchEdit.getText().toString();
                HideKeyboard(searchEdit);

                // An empty box does nothing beyond hiding the keyboard; any other text is saved in
                // SearchCache.keyword, special keywords included.
                if(!keyword.equals("")){
                    SearchCache.keyword = keyword;
                    Intent intent;
                    switch (keyword){
                        // Special keywords open other screens instead of running a search.
                        case "#donate":
                            intent = new Intent(this, DeveloperDonateActivity.class);
                            startActivity(intent);
                            break;
                        case "#更多分享达人":
                            intent = new Intent(this, GeekModifyActivity.class);
                            startActivityForResult(intent, 1000);
                            break;
                        case "#开发者选项":
                            intent = new Intent(this, DeveloperActivity.class);
                            startActivity(intent);
                            break;
                        default: {
                            // A null tab from getTab drops the search without notice.
                            SearchBaseFragment tab = pagerAdapter.getTab(viewPager.getCurrentItem());
                            if(tab != null)
                                tab.search(keyword);
                        }
                    }
                }
        }
    }

    public static void HideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method manager reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow( v.getApplicationWindowToken(),  0 );
        }
    }



    private void initViews() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        searchEdit = findViewById(R.id.search_edit_key);
        searchButton = findViewById(R.id.search_submit);
       }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:break;
        }
        // Returns true for every item, handled or not.
        return true;
    }
}
