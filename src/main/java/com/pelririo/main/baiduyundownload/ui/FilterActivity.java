/*
 * Edits a NameFilter's start, end and exclude texts and returns it to the caller. The filter
 * arrives as a Serializable extra, or is a new NameFilter when that extra is missing or cannot be
 * cast. It fills the three fields when the screen starts. On submit it is updated from the fields
 * and sent back with RESULT_OK under the same "filter" key. Cancel closes without a result.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelririo.main.baiduyundownload.R;

import unnamed.NameFilter;

public class FilterActivity extends BaseActivity {
    private NameFilter filter;

    private EditText startEdit, endEdit, excludeEdit;

    /**
     * A null filter adds no extra, and onCreate then starts from a new NameFilter.
     */
    public static Intent launch(Context context, NameFilter nameFilter) {
        Intent intent = new Intent(context, FilterActivity.class);
        if (nameFilter != null)
            intent.putExtra("filter", nameFilter);

        return intent;
    }

    @Override
    public void finish() {
        // Every close, by cancel, submit or anything else that calls finish, plays this slide
        // after super.finish.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        if (getIntent() != null) {
            try {
                // The cast throws when the extra has another type, and the catch then leaves
                // filter null.
                filter = (NameFilter) getIntent().getSerializableExtra("filter");
            } catch (Exception e) {
                // falls back to an empty filter below
            }
        }

        if (filter == null) {
            filter = new NameFilter();
        }

        initViews();

        startEdit.setText(filter.getStart());
        endEdit.setText(filter.getEnd());
        excludeEdit.setText(filter.getExclude());
    }

    private void initViews() {
        startEdit = (EditText) findViewById(R.id.filter_edt_start);
        endEdit = (EditText) findViewById(R.id.filter_edt_end);
        excludeEdit = (EditText) findViewById(R.id.filter_edt_exclude);
    }

    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.filter_cancel:
                finish();

                break;
            case R.id.filter_reset:
                // Reset only clears the fields. filter itself is not changed until submit.
                startEdit.setText("");
                endEdit.setText("");
                excludeEdit.setText("");

                break;
            case R.id.filter_submit:
                // The object read in onCreate is updated in place and returned under the same key
                // that launch uses.
                filter.setStart(startEdit.getText().toString());
                filter.setEnd(endEdit.getText().toString());
                filter.setExclude(excludeEdit.getText().toString());

                Intent intent = new Intent();
                intent.putExtra("filter", filter);

                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }
}
