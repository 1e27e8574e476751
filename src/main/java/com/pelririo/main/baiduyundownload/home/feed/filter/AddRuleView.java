/*
 * Wraps the blacklist input layout in a FrameLayout so a dialog can show it, and turns the user's
 * input into a FilterRule. Each constructor inflates the layout and caches the three radio buttons
 * and the text field. getCurrent then reads them, using the position of the first checked radio (0
 * to 2) as the rule type and rejecting a missing choice or keyword with a DataException.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DataException;

public class AddRuleView extends FrameLayout {
    /**
     * The order of these ids fixes the type number, so position n here must match index n of
     * FilterRule.TYPE_NAMES.
     */
    private static final int[] RADIO_IDS =
            new int[]{R.id.dynamic_black_input_radio1, R.id.dynamic_black_input_radio2, R.id.dynamic_black_input_radio3};
    private AppCompatRadioButton[] radioButtons = new AppCompatRadioButton[RADIO_IDS.length];
    private AppCompatEditText input;

    public AddRuleView(Context context) {
        super(context);
        initViews();
    }

    public AddRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddRuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // With a null parent the XML root's layout parameters are not applied; addView below gives
        // the layout default FrameLayout parameters.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_dynamic_black_list_input, null);
        for (int n = 0; n < radioButtons.length; n++) {
            radioButtons[n] = layout.findViewById(RADIO_IDS[n]);
        }
        input = layout.findViewById(R.id.dynamic_black_input_edt);
        addView(layout);
    }

    /**
     * Any DataException carries a user-facing message that the dialog in DynamicBlackActivity
     * shows as a toast. A keyword made only of spaces is not empty and is accepted.
     */
    public FilterRule getCurrent() throws DataException {
        // index of the checked radio button is the rule type
        int ruleType = -1;
        for (int n = 0; n < radioButtons.length; n++) {
            if (radioButtons[n].isChecked())
            {
                ruleType = n;
                break;
            }
        }
        if (ruleType == -1)
            throw new DataException("未选择规则类型");
        String keyword = input.getText().toString();
        if (TextUtils.isEmpty(keyword))
            throw new DataException("未输入关键字");
        return new FilterRule(ruleType, keyword);
    }
}
