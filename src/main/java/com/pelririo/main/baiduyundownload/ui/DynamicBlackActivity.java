/*
 * Shows the dynamic blacklist rules in a list, lets the user add a rule through a dialog, and on
 * back reports whether anything changed. onCreate finds the views and wires a BlackRuleAdapter
 * whose listener toggles the add button and sets rulesChanged. It then fetches rules through
 * DataLoader only when BlackRuleStore says they are not loaded yet. A new rule goes to
 * BlackRuleStore first and reaches the adapter only if the store accepts it. The rulesChanged
 * flag, set by either path, decides in onBackPressed whether the caller gets RESULT_OK with flag
 * 1.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.widget.AddRuleView;

import java.util.List;

import unnamed.BlackRule;
import unnamed.BlackRuleAdapter;
import unnamed.BlackRuleStore;
import unnamed.DataLoader;
import unnamed.RuleException;
import unnamed.ViewAnimations;

/**
 * 动态黑名单界面
 */
public class DynamicBlackActivity extends BaseActivity
{
    private RecyclerView recyclerView;
    private BlackRuleAdapter ruleAdapter;
    private View addRuleButton;

    /**
     * Set by the adapter's onRulesChanged callback or by a successful add; nothing here resets it,
     * so once true every later back press returns a result.
     */
    private boolean rulesChanged = false;

    @Override
    public void onBackPressed()
    {
        // Only a changed rule set produces RESULT_OK with a "flag" extra of 1; otherwise the
        // default back handling runs and no result is set here.
        if (rulesChanged)
        {
            Intent intent = new Intent();
            intent.putExtra("flag", 1);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_black_list);

        // Must run before the adapter setup and the visibility call below, because both use
        // recyclerView and addRuleButton.
        initViews();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(ruleAdapter =
                new BlackRuleAdapter(this, new BlackRuleAdapter.Listener()
                {
                    @Override
                    public void onRulesVisibilityChanged(boolean visible)
                    {
                        // Visibility changes driven by the adapter are animated; the initial state
                        // set in onCreate is not.
                        changeAddRuleBtnVisible(visible, true);
                    }

                    @Override
                    public void onRulesChanged()
                    {
                        rulesChanged = true;
                    }
                }));

        BlackRuleStore store = new BlackRuleStore(this);
        // The button's initial state comes from the store and is applied without animation.
        changeAddRuleBtnVisible(store.isAddRuleVisible(), false);

        // Rules are fetched only when the store reports they are not loaded; otherwise this screen
        // makes no DataLoader call.
        if (!store.isLoaded())
            loadRules();
    }

    private void loadRules()
    {
        DataLoader.loadBlackRules(this, new DataLoader.Callback<List<BlackRule>>()
        {
            @Override
            public void onSuccess(List<BlackRule> result)
            {
                // The fetched list is handed to the adapter; onError only shows the message and
                // leaves the list as it was.
                ruleAdapter.setRules(result);
            }

            @Override
            public void onError(String msg)
            {
                Toast.makeText(DynamicBlackActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews()
    {
        recyclerView = (RecyclerView) findViewById(R.id.dynamic_filter_recycler_view);
        addRuleButton = findViewById(R.id.dynamic_black_list_add_rule);
    }

    /**
     * Dispatches by view id: the root and cancel views behave like back, so leaving through them
     * still reports rulesChanged.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.dynamic_black_list_root:
            case R.id.dynamic_black_list_cancel:
                onBackPressed();
                break;

            case R.id.dynamic_black_list_add_rule:
                // Held in a final local so the positive-button listener can read its input after
                // the user confirms.
                final AddRuleView addRuleView = new AddRuleView(this);
                new AlertDialog.Builder(this)
                        .a("添加新规则")
                        .b(addRuleView)
                        .a("添加", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // getCurrent may throw RuleException; its message is shown as
                                    // a toast and nothing is stored.
                                    BlackRule rule = addRuleView.getCurrent();

                                    // The store decides duplicates: false means the rule already
                                    // exists, and the adapter is left untouched so list and store
                                    // stay in step.
                                    boolean success = new BlackRuleStore(DynamicBlackActivity.this)
                                            .addRule(rule);

                                    if (success)
                                    {
                                        ruleAdapter.addRule(rule);
                                        rulesChanged = true;
                                    }
                                    else
                                        Toast.makeText(DynamicBlackActivity.this, "已存在",
                                                Toast.LENGTH_SHORT).show();
                                }
                                catch (RuleException e)
                                {
                                    Toast.makeText(DynamicBlackActivity.this, e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .b("取消", null)
                        .c();


                break;
        }
    }

    /**
     * Acts only when the requested state differs from the current one, so repeated calls with the
     * same value do not restart an animation. Hiding uses INVISIBLE rather than GONE, so the
     * button keeps its layout space.
     */
    public void changeAddRuleBtnVisible(boolean visible, boolean animate)
    {
        if (visible && addRuleButton.getVisibility() != View.VISIBLE)
        {
            if (animate)
                addRuleButton.setAnimation(ViewAnimations.enterAnimation());

            addRuleButton.setVisibility(View.VISIBLE);
        }
        else if (!visible && addRuleButton.getVisibility() == View.VISIBLE)
        {
            if (animate)
                addRuleButton.setAnimation(ViewAnimations.exitAnimation());

            addRuleButton.setVisibility(View.INVISIBLE);
        }
    }
}
