/*
 * Looks up a single user by the typed name and shows either a hint line or a card for the person
 * found. search stores the query and calls searchPerson, which holds the searching flag while
 * LinkResolver.searchUser runs. A captcha answer opens VCodeInputActivity; the code and typed
 * input it returns arrive in onActivityResult, which repeats the same query with them. Tapping the
 * card opens that person's center page.
 */
package com.pelririo.main.baiduyundownload.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

public class SearchPersonFragment extends SearchBaseFragment {

    TextView hintText;
    View rootView;
    TextView usernameText;
    TextView introText;
    ImageView avatarView;

    private ViewGroup rootContainer;
    private boolean searching = false;
    /**
     * query is kept so that the captcha retry can reuse it. vcode and input start null and, once
     * set from a captcha result, are sent with every later search as well.
     */
    private String query, vcode, input;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SearchHomeActivity.REQUEST_VCODE_INPUT:
                    vcode = data.getStringExtra("vcode");
                    input = data.getStringExtra("input");
                    searchPerson();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    void search(String keyword) {
        query = keyword;
        searchPerson();
    }

    void searchPerson() {
        // A call made while a request runs only shows a toast; nothing is queued.
        if (searching) {
            Toast.makeText(activity, "还在搜索，别急", Toast.LENGTH_SHORT).show();
            return;
        }
        searching = true;
        showHint("正在搜索...");
        LinkResolver.searchUser(activity, query, vcode, input, new LinkResolver.PersonCallback() {
            @Override
            public void onUserFound(PersonInfo personInfo) {
                searching = false;
                // A null person means no match and is shown as a hint.
                if (personInfo == null) showHint("搜索不到结果");
                else showPerson(personInfo);
            }

            @Override
            public void onError(String err) {
                searching = false;
                showHint(err);
            }

            @Override
            public void onCaptchaRequired(String newVcode, String imageUrl) {
                // The flag is cleared before the captcha screen opens, so the retry from
                // onActivityResult passes the guard.
                searching = false;
                showHint("操作频繁，需要输入验证码");
                activity.startActivityForResult(
                        VCodeInputActivity.launch(activity, newVcode, imageUrl), SearchHomeActivity.REQUEST_VCODE_INPUT);
            }
        });
    }

    private void bindViews() {
        hintText = rootContainer.findViewById(R.id.search_person_hint);
        rootView = rootContainer.findViewById(R.id.search_person_root);
        usernameText = rootContainer.findViewById(R.id.search_person_username);
        introText = rootContainer.findViewById(R.id.search_person_intro);
        avatarView = rootContainer.findViewById(R.id.search_person_avatar);
    }

    private void showPerson(final PersonInfo personInfo) {
        // The hint and the person card share the screen. Showing a person hides the hint, and
        // showHint makes it visible again and hides the card.
        hintText.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        usernameText.setText(personInfo.getDisplayName());
        introText.setText(personInfo.getIntro());
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PersonCenterActivity.launch(activity, personInfo.getUk(), true));
                    }
                });
        personInfo.loadAvatar(avatarView);
    }

    private void showHint(String hint) {
        hintText.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
        // A null hint is shown as empty text.
        hintText.setText(hint == null ? "" : hint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated container is cached, so a recreated view reuses the same bound views.
        if (rootContainer != null) return rootContainer;
        rootContainer = (ViewGroup) inflater.inflate(R.layout.activity_search_fragment_person, null);
        bindViews();
        return rootContainer;
    }
}
