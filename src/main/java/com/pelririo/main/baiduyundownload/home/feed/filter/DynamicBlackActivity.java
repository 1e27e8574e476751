/*
 * Screen for viewing and editing the keyword blacklist. onCreate wires a RuleAdapter whose
 * listener shows or hides the add button and marks the screen as changed. If no rule list has ever
 * been stored, it fetches rules through LinkResolver and hands them to the adapter. New rules come
 * from an AddRuleView dialog and are saved by RuleStore.addIfAbsent before the adapter is told.
 * Back returns RESULT_OK with an update flag only when something changed, so the calling screen
 * knows to refresh.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.ViewAnimations;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

public class DynamicBlackActivity extends BaseActivity {
    /**
     * Set by the adapter listener on a toggle or a removal, and by a successful add; read only in
     * onBackPressed.
     */
    private boolean hasChanged = false;
    private RecyclerView recyclerView;
    private RuleAdapter adapter;
    private View addRuleButton;

    @Override
    public void onBackPressed() {
        // When changed, the screen finishes with extra "flag" =
        // FallbackActivity.FLAG_UPDATE_DYNAMIC; otherwise default Back handling leaves no OK
        // result.
        if (hasChanged){
            Intent intent = new Intent();
            intent.putExtra("flag", FallbackActivity.FLAG_UPDATE_DYNAMIC);
            setResult(RESULT_OK, intent);
            finish();
            LogUtil.logDebug("black","hasChange");
        }
        else
        {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_black_list);
        // Must run before changeAddRuleBtnVisible below, which reads addRuleButton.
        bindViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter loads the stored rules and enabled flag itself in its constructor.
        recyclerView.setAdapter(adapter = new RuleAdapter(this, new RuleAdapter.OnRuleChangeListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                changeAddRuleBtnVisible(enabled, true);
            }

            @Override
            public void onRulesChanged() {
                hasChanged = true;
            }
        }));
        RuleStore store = new RuleStore(this);
        // No animation on first display; the button state just follows the stored switch.
        changeAddRuleBtnVisible(store.isEnabled(), false);
        // nothing stored locally yet: fetch the rules
        if (!store.hasStoredRules())
            loadRules();
    }

    private void loadRules() {
        // Fetched rules replace the adapter's list; on error nothing happens and the list stays as
        // loaded from storage.
        LinkResolver.loadDynamicBlacklist(this, new LinkResolver.ResultCallback<List<FilterRule>>() {
            @Override
            public void onSuccess(List<FilterRule> result) {
                adapter.setRules(result);
            }

            @Override
            public void onError(String errMessage) {

            }
        });
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.dynamic_filter_recycler_view);
        addRuleButton = findViewById(R.id.dynamic_black_list_add_rule);
    }

    /**
     * Handles the add button, the cancel button and the root view; cancel and root clicks behave
     * like Back.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dynamic_black_list_add_rule:
                // A fresh input view per dialog, so each dialog starts with no type chosen and an
                // empty keyword.
                final AddRuleView addRuleView = new AddRuleView(this);
                new AlertDialog.Builder(this)
                        .setTitle("添加新规则")
                        .setView(addRuleView)
                        .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A missing type or keyword throws here; the message goes to a
                                    // toast and the dialog still closes.
                                    FilterRule rule = addRuleView.getCurrent();
                                    RuleStore store = new RuleStore(DynamicBlackActivity.this);
                                    // The store compares against its saved list using
                                    // FilterRule.equals (same type and keyword). Only a rule it
                                    // actually saved is appended to the adapter; a duplicate just
                                    // shows a toast.
                                    if (store.addIfAbsent(rule)) {
                                        adapter.addRule(rule);
                                        hasChanged = true;
                                    } else {
                                        Toast.makeText(DynamicBlackActivity.this, "已存在", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (DataException e) {
                                    Toast.makeText(DynamicBlackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case R.id.dynamic_black_list_cancel:
            case R.id.dynamic_black_list_root:
                onBackPressed();
                break;


        }
    }

    /**
     * Acts only when the visibility must change, so repeated calls neither replay an animation nor
     * flicker. Hiding uses INVISIBLE, which keeps the button's layout space.
     */
    public void changeAddRuleBtnVisible(boolean enabled, boolean animate) {
        if (enabled && addRuleButton.getVisibility() != View.VISIBLE) {
            if (animate)
                addRuleButton.setAnimation(ViewAnimations.showAnimation());
            addRuleButton.setVisibility(View.VISIBLE);
        } else if (!enabled && addRuleButton.getVisibility() == View.VISIBLE) {
            if (animate)
                addRuleButton.setAnimation(ViewAnimations.hideAnimation());
            addRuleButton.setVisibility(View.INVISIBLE);
        }
    }
}
