/*
 * Lets a logged-in user upload a screenshot of a payment order so the server can recognise it,
 * logging each step with tracking data. onCreate records origin and payWay, shows the matching
 * payment button and the login or file-choose view. Choosing an image returns through
 * onActivityResult with request code 3, which starts uploadScanImage; a successful upload calls
 * analyseOrder(false), and a failed analysis shows a retry button that calls analyseOrder(true).
 * Login goes through RegisterActivity with request code 1, and a successful login or analysis sets
 * RESULT_OK for the caller.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.HashMap;

import unnamed.AccountManager;
import unnamed.ScanOrderApi;
import unnamed.FileUtils;
import unnamed.AppInstallUtils;
import unnamed.ThemeColors;
import unnamed.LoadCallback;
import unnamed.ContextCallback;
import unnamed.AccountCleaner;
import unnamed.HelpItem;
import unnamed.StatsLogger;

public class ScanOrderActivity extends BaseActivity{
    public static final String ORIGIN_DONATE="donate";
    public static final String ORIGIN_DONATE_HISTORY="history";

    /**
     * Holds only origin and payWay for the activity's lifetime; every logging call that needs
     * extra keys copies it first so those keys never leak into later events.
     */
    HashMap<String,String> trackingParams=new HashMap<>();

    private ImageView helpImage;
    private View loginContainer;
    private TextView chooseFileButton;
    private TextView analyseRetryButton;
    private TextView uploadProgressText;
    private TextView analyseProgressText;
    private TextView resultText;
    private TextView successHintText;

    private View alipayButton;
    private View wechatButton;
    private View qqButton;

    /**
     * origin is expected to be one of the ORIGIN_ constants and payWay 0, 1 or 2, which
     * showPayWayButtons maps to a button.
     */
    public static Intent launch(final Context context, final String origin,final int payWay){
        Intent intent=new Intent(context,ScanOrderActivity.class);
        intent.putExtra("origin",origin);
        intent.putExtra("payWay",payWay);
        return intent;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the RegisterActivity launched from the login click, and 3 is the image
        // chooser launched from the choose-file click.
        switch (requestCode) {
            //拉起登录页后
            case 1:
                // A cancelled login changes nothing; only RESULT_OK refreshes the views and
                // reports success upward.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    updateLoginView();
                }
                break;
            //选择截图后
            case 3:
                // A cancelled chooser or an intent without data both end up as a null uri and the
                // same cancel toast.
                Uri uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
                if (uri == null) {
                    Toast.makeText(this,"操作取消",Toast.LENGTH_SHORT).show();
                } else {
                    // FileUtils turns the content uri into a file path; a null path means the
                    // image cannot be uploaded, so the upload is never started.
                    String path=FileUtils.getPath(this,uri);
                    if(path==null){
                        Toast.makeText(this,"无法读取文件",Toast.LENGTH_SHORT).show();
                    } else {
                        uploadScanImage(path);
                    }
                }
        }

    }

    /**
     * The choose-file button is hidden while the upload runs so a second image cannot be picked;
     * the error callback restores it.
     */
    private void uploadScanImage(String path) {
        if(path==null)
            return;
        chooseFileButton.setVisibility(View.GONE);
        uploadProgressText.setVisibility(View.VISIBLE);
        uploadProgressText.setText("正在上传..");
        StatsLogger.log(this,"donate_scan_upload_start",trackingParams);
        ScanOrderApi.upload(this, path, new LoadCallback(this) {
            @Override
            protected void onSuccess(Object data) {
                // The success payload is cast to String, so the upload API must deliver a String
                // here.
                onUploaded((String)data);
            }

            protected void onUploaded(String msg){
                uploadProgressText.setText("上传成功");
                analyseOrder(false);
            }

            @Override
            protected void onError(String msg) {
                uploadProgressText.setVisibility(View.GONE);
                chooseFileButton.setVisibility(View.VISIBLE);
                Toast.makeText(ScanOrderActivity.this,msg,Toast.LENGTH_SHORT).show();
                // A copy is made so the error message is logged with this event only and not added
                // to the shared tracking map.
                HashMap<String,String> params=new HashMap<>(trackingParams);
                params.put("errMsg",msg);
                StatsLogger.log(ScanOrderActivity.this,"donate_scan_upload_fail",params);
            }
        });
    }
    /**
     * performRetry is false when called right after an upload and true from the retry button; it
     * is sent to the server and added to every log event of this attempt.
     */
    private void analyseOrder(final boolean performRetry) {
        // The analysis starts from an asynchronous upload callback, so the check avoids touching
        // views of an activity that is already closing.
        if(isFinishing())
            return;
        analyseRetryButton.setVisibility(View.GONE);
        analyseProgressText.setVisibility(View.VISIBLE);
        analyseProgressText.setText("正在识别..");
        HashMap<String,String> params=new HashMap<>(trackingParams);
        params.put("performRetry",""+performRetry);
        StatsLogger.log(this,"donate_scan_analyse_start",params);
        ScanOrderApi.analyse(this, performRetry, new LoadCallback(this) {
            @Override
            protected void onSuccess(Object data) {
                onAnalysed((String)data);
            }

            protected void onAnalysed(String msg) {
                analyseProgressText.setText("识别成功");
                resultText.setText(msg);
                // The success hint appears only when the server's message contains 成功; the message
                // is shown as-is in every case.
                if(msg.contains("成功")){
                    successHintText.setVisibility(View.VISIBLE);
                }
                // Any completed analysis reports RESULT_OK, whether or not the message contains
                // the success text.
                setResult(RESULT_OK);
                HashMap<String,String> params=new HashMap<>(trackingParams);
                params.put("performRetry",""+performRetry);
                StatsLogger.log(ScanOrderActivity.this,"donate_scan_analyse_success",params);
            }

            @Override
            protected void onError(String msg) {
                analyseProgressText.setVisibility(View.GONE);
                // On failure the progress text is swapped for the retry button, which leads back
                // here with performRetry true.
                analyseRetryButton.setVisibility(View.VISIBLE);
                Toast.makeText(ScanOrderActivity.this,msg,Toast.LENGTH_SHORT).show();
                HashMap<String,String> params=new HashMap<>(trackingParams);
                params.put("performRetry",""+performRetry);
                params.put("errMsg",msg);
                StatsLogger.log(ScanOrderActivity.this,"donate_scan_analyse_fail",params);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_order);
        String origin=getIntent().getStringExtra("origin");
        // A missing extra gives -1, which matches no case in showPayWayButtons, so the buttons
        // keep their layout visibility.
        int payWay=getIntent().getIntExtra("payWay",-1);
        trackingParams.put("origin",origin);
        trackingParams.put("payWay",""+payWay);
        StatsLogger.log(this,"donate_scan_open",trackingParams);

        bindViews();
        showPayWayButtons(payWay);
        updateLoginView();

    }
    /**
     * Exactly one of the three payment buttons is made visible for payWay 0, 1 or 2; other values
     * change nothing.
     */
    private void showPayWayButtons(int payWay){
        switch (payWay){
            case 0:
                alipayButton.setVisibility(View.VISIBLE);
                qqButton.setVisibility(View.GONE);
                wechatButton.setVisibility(View.GONE);
                break;
            case 1:
                wechatButton.setVisibility(View.VISIBLE);
                qqButton.setVisibility(View.GONE);
                alipayButton.setVisibility(View.GONE);
                break;
            case 2:
                qqButton.setVisibility(View.VISIBLE);
                alipayButton.setVisibility(View.GONE);
                wechatButton.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Switches between the login container and the choose-file button based on
     * AccountManager.isLoggedIn, so exactly one of the two is visible after each call.
     */
    private void updateLoginView(){
        boolean isLoggedIn=new AccountManager(this).isLoggedIn();
        if(isLoggedIn){
            loginContainer.setVisibility(View.VISIBLE);
            chooseFileButton.setVisibility(View.GONE);
        } else {
            loginContainer.setVisibility(View.GONE);
            chooseFileButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(){
        helpImage=(ImageView)findViewById(R.id.scan_order_help);
        loginContainer=findViewById(R.id.scan_order_login_container);
        chooseFileButton=(TextView)findViewById(R.id.scan_order_choose_file);
        analyseRetryButton=(TextView)findViewById(R.id.scan_order_analyse_retry);
        uploadProgressText=(TextView)findViewById(R.id.scan_order_progress1);
        analyseProgressText=(TextView)findViewById(R.id.scan_order_progress2);
        successHintText=(TextView)findViewById(R.id.scan_order_progress3);
        resultText=(TextView)findViewById(R.id.scan_order_result);
        alipayButton=findViewById(R.id.scan_order_launch_alipay);
        wechatButton=findViewById(R.id.scan_order_launch_wechat);
        qqButton=findViewById(R.id.scan_order_launch_qq);

        // The help icon is tinted at bind time, so this must run after the view lookups above.
        helpImage.setImageDrawable(ThemeColors.iconTintPrimary(this,R.drawable.ic_help,R.color.colorMyTextPrimary));
    }

    public void onClick(View v) {
        switch(v.getId()){
            case R.id.scan_order_help:
                showHelp();
                break;
            case R.id.scan_order_login:
                // Launched with verify false, so RegisterActivity opens in binding mode; the
                // result comes back under request code 1.
                startActivityForResult(RegisterActivity.launch(this,false),1);
                break;
            case R.id.scan_order_choose_file:
                // Asks any app that can open image content to return one, wrapped in a chooser;
                // the result comes back under request code 3.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择订单截图"),3);
                break;
            case R.id.scan_order_analyse_retry:
                analyseOrder(true);
                break;

            case R.id.scan_order_launch_alipay:
                // Only checks by package name whether the app is installed and shows a toast when
                // it is not.
                if(!AppInstallUtils.isInstalled(this,"com.eg.android.AlipayGphone")){
                    Toast.makeText(this,"未安装支付宝",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.scan_order_launch_wechat:
                // The guidance dialog comes first; its first button runs the install check, the
                // second opens the help page instead.
                new AlertDialog.Builder(this).a("提示")
                        .b("微信方式查看订单号的入口比较特殊，请从【我的交易】-【交易查询】查看订单号，不要从【钱包】-【零钱】查看订单号")
                        .a("我已知晓，继续操作", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(!AppInstallUtils.isInstalled(ScanOrderActivity.this,"com.tencent.mm")){
                                    Toast.makeText(ScanOrderActivity.this,"未安装微信",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).b("查看帮助", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showHelp();
                    }
                }).c();
                break;
            case R.id.scan_order_launch_qq:
                if(!AppInstallUtils.isInstalled(this,"com.tencent.mobileqq")){
                    Toast.makeText(this,"未安装QQ",Toast.LENGTH_SHORT).show();
                }
                break;
            // Both the cancel button and the root view close the screen through the normal back
            // handling.
            case R.id.scan_order_cancel:
            case R.id.scan_order_root:
                onBackPressed();
                break;
        }
    }
    /**
     * The help item is fetched asynchronously; the click is logged and the web page opened only
     * when a HelpItem arrives, using its URL.
     */
    private void showHelp(){
        new AccountCleaner(this).fetchHelp(new ContextCallback<HelpItem>(this) {
            @Override
            protected void onResult(HelpItem data) {
                StatsLogger.log(ScanOrderActivity.this,"donate_scan_click_help",trackingParams);
                startActivity(CommonWebViewActivity.launchCommon(ScanOrderActivity.this,"常见问题",data.getUrl()));
            }
        });
    }
}
