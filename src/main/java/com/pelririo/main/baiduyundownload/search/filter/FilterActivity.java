/*
 * Lets the user edit a title prefix, a title suffix and exclusion words for a SearchFilter, and
 * hands the edited filter back to the caller as an activity result. A caller builds the start
 * intent with launch, optionally passing the current filter under the "filter" extra. onCreate
 * reads that extra back or falls back to an empty filter, binds the three EditTexts and fills them
 * from it. onClick then cancels, clears the fields, or copies the fields into the filter and
 * returns it with RESULT_OK under the same key.
 */
package com.pelririo.main.baiduyundownload.search.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

/**
 * 数据筛选
 *
 */
public class FilterActivity extends BaseActivity {

    /**
     * Omits the extra when searchFilter is null, so onCreate starts from a new, empty
     * SearchFilter.
     */
    public static Intent launch(Context context, SearchFilter searchFilter) {
        Intent intent = new Intent(context, FilterActivity.class);
        if (searchFilter != null) {
            intent.putExtra("filter", searchFilter);
        }
        return intent;
    }

    private EditText startEdit, endEdit, excludeEdit;

    private SearchFilter criteria;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // 读取传入的筛选条件
        if (getIntent() != null) {
            try {
                // A missing or unreadable extra leaves criteria null, which the check below
                // replaces with an empty filter.
                criteria = (SearchFilter) getIntent().getSerializableExtra("filter");
            } catch (Exception ignored) {
            }
        }
        if (criteria == null) {
            criteria = new SearchFilter();
        }
        bindViews();
        initFilter();
    }

    private void bindViews() {
        startEdit = findViewById(R.id.filter_edt_start);
        endEdit = findViewById(R.id.filter_edt_end);
        excludeEdit = findViewById(R.id.filter_edt_exclude);
    }

    private void initFilter() {
        startEdit.setText(criteria.getStart());
        endEdit.setText(criteria.getEnd());
        excludeEdit.setText(criteria.getExclude());
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_cancel:
                finish();
                break;
            case R.id.filter_reset:
                // Reset only clears the fields; criteria keeps its old values until submit copies
                // the fields in, so reset followed by cancel returns nothing.
                startEdit.setText("");
                endEdit.setText("");
                excludeEdit.setText("");
                break;
            case R.id.filter_submit:
                // The setters lower-case the text, so the returned filter holds lower-case values
                // even if capitals were typed.
                criteria.setStart(startEdit.getText().toString());
                criteria.setEnd(endEdit.getText().toString());
                criteria.setExclude(excludeEdit.getText().toString());
                Intent data = new Intent();
                data.putExtra("filter", criteria);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
