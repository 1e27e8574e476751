/*
 * Wraps each HTTP request in a check of the running package (name, first signing certificate,
 * version code and version name), once per minute per process, and attaches the current user's
 * cookie as a header. The check sets bits in a static flag mask that every instance shares. Once
 * any bit is set, the checks stop for the life of the process, and it is reported once as an
 * analytics event. From then on, construction and execute() randomly skip the cookie, close the
 * calling Activity or fail with a made-up error. getErrorMessage maps server error codes to
 * user-facing text.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.SparseArray;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;

import java.util.HashMap;
import java.util.Random;

public class ApiConnector extends HttpRequest {

  /**
   * Seeded from the clock, so each instance makes its own random choices in the constructor and in
   * execute().
   */
  private Random random = new Random(System.currentTimeMillis());

  private Context context;
  /**
   * Static, so a failed check in any instance affects every later request; bits are only ever
   * OR-ed in and never cleared.
   */
  private static int tamperFlags = 0;// 0x1=包名,0x2=签名,0x4=版本号,0x8=版本名
  /**
   * Limits the full check to one run per 60 seconds across all instances.
   */
  private static long lastCheckTime = 0;
  private static final SparseArray<String> errorMessages = new SparseArray<String>();

  public ApiConnector(Context context, String req_url) {
    this(context, req_url, null);
  }

  public ApiConnector(Context context, String req_url, String params) {
    super(req_url, params);
    this.context = context;
    // Must run before the flag test below, or the first request in a process would skip the check.
    verifyEnvironment();
    // rd is 0..99. Clean: the cookie is always attached. Flagged: 0..69 attaches it, 70..84
    // finishes an Activity context and sends no cookie, 85..99 sends no cookie.
    int rd = random.nextInt(100);
    if (tamperFlags == 0) {
      connectWithCookies(context);
    }
    else {
      if (rd < 70) {
        connectWithCookies(context);
      }
      else {
        if (rd < 85 && context instanceof Activity) {
          ((Activity)context).finish();
        }
      }
    }
  }

  private void connectWithCookies(Context context) {
    setHeaders(buildCookieHeaders(context));
  }

  @Override
  public void execute(Callback callback) {
    // Checked again here because the flags may have changed since construction, at most once a
    // minute.
    verifyEnvironment();
    // nextInt(100) > 80 means values 81..99, so a flagged connector fails about 19 in 100 calls
    // without sending anything.
    if (tamperFlags != 0 && random.nextInt(100) > 80) {
      // The flag mask is appended after "60"; for example, signature (0x2) plus version code (0x4)
      // gives 6 and the text "…错误码:606".
      callback.onError(-1, "未知错误，错误码:60" + tamperFlags);
      return;
    }
    else {
      super.execute(callback);
    }
  }

  private void verifyEnvironment() {
    // 校验当前运行环境和包名是否正确
    if (tamperFlags == 0) {
      // Math.abs keeps the throttle working if the system clock is moved backwards.
      if (Math.abs(System.currentTimeMillis() - lastCheckTime) > 60 * 1000) {
        lastCheckTime = System.currentTimeMillis();
        String signatures = "";
        // If reading the package info fails, signatures stays empty, so the signature check below
        // sets 0x2.
        try {
          PackageInfo sign = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
          Signature[] signs = sign.signatures;
          if (signs.length > 0) {
            signatures = Base64.encodeToString(signs[0].toByteArray(), Base64.DEFAULT);
          }
        } catch (Exception e) {
        }
        StringBuilder extInfo = new StringBuilder();
        // Passes only if the package name contains this fixed substring.
        if (!context.getPackageName().contains("aiduyund")) {
          ApiConnector.tamperFlags |= 0x1;
          extInfo.append(context.getPackageName()).append("|");
        }
        // Compared against a fixed fragment of the Base64-encoded first certificate; only signs[0]
        // is checked.
        if (!signatures.contains("NVBAYTAkNOMQ4wDAYDVQQIEwVIdUJlaTEOMAwGA1UEBxMFV3VIYW4xDTALBgNVBAo")) {
          ApiConnector.tamperFlags |= 0x2;
          extInfo.append(signatures).append("|");
        }
        // Numeric code turned into a string for the character tests below.
        String versionCode = PackageUtils.getVersionCode(context) + "";
        // Only a two-character string starting with 6 and ending with 1 passes, that is "61"; for
        // example "610" fails on length.
        if (!versionCode.startsWith("6") || !versionCode.endsWith("1") || versionCode.length() != 2) {
          ApiConnector.tamperFlags |= 0x4;
          extInfo.append(versionCode).append("|");
        }
        String versionName = PackageUtils.getVersionName(context);
        // Accepts forms such as "6.1.0" or "6.1.0 beta2"; anything else sets 0x8.
        if (!versionName.matches("\\d\\.\\d.\\d") && !versionName.matches("\\d\\.\\d.\\d beta\\d+")) {
          ApiConnector.tamperFlags |= 0x8;
          extInfo.append(versionName).append("|");
        }
        // 上报
        if (tamperFlags != 0) {
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("type", tamperFlags + "");
          // extInfo holds each failing value followed by "|", in flag order.
          params.put("info", extInfo.toString());
          com.umeng.analytics.MobclickAgent.onEvent(context, "report_illegal", params);
          LogUtil.logVerbose("BaiduConnect", "errType=" + tamperFlags);
        }
      }
    }
  }

  /**
   * Returns null when there is no current user; otherwise a single Cookie header with the stored
   * value, which may itself be null.
   */
  private HashMap<String, String> buildCookieHeaders(Context context) {
    HashMap<String, String> headers = null;
    UserAccount userInfo = new AppSettings(context).getCurrentUser();
    if (userInfo != null) {
      String cookie = userInfo.getCookie();
      // Logs only the length, not the cookie.
      LogUtil.logDebug("cookie", "length=" + (cookie == null ? 0 : cookie.length()) + "|");
      headers = new HashMap<String, String>();
      headers.put("Cookie", cookie);
    } else {
      headers = null;
    }
    return headers;
  }

  /**
   * Negative codes are treated as their positive value, so -9 and 9 give the same text. The table
   * is filled lazily on the first call and kept in the static map.
   */
  public static String getErrorMessage(int errorCode) {
    if (errorCode < 0) {
      errorCode = -errorCode;
    }
    if (errorMessages.size() == 0) {
      errorMessages.append(1, "功能异常，可能分享了违反相关法律法规的文件");
      errorMessages.append(2, "参数错误，可能目标位置不存在或一次性保存文件过多");
      errorMessages.append(3, "用户未激活（调用init接口）");
      // SparseArray.append with a key that is not larger than the last one acts like put, so a
      // repeated key keeps the later message (here for 3; likewise for 12 and 33).
      errorMessages.append(3, "登录过期或保存文件数超限");
      errorMessages.append(4, "登录信息有误，请重新登录试试");
      errorMessages.append(5, "登录信息有误，请重新登录试试");
      errorMessages.append(6, "登录失败，请重新登录");
      errorMessages.append(7, "该分享已删除或已取消");
      errorMessages.append(8, "文件已存在或者已过期");
      errorMessages.append(9, "访问密码错误");
      errorMessages.append(10, "分享外链已经达到最大上限100000条，不能再次分享");
      errorMessages.append(11, "验证cookie无效");
      errorMessages.append(12, "文件保存失败，请稍候重试");
      errorMessages.append(12, "批量处理错误");
      errorMessages.append(14, "对不起，短信分享每天限制20条，你今天已经分享完，请明天再来分享吧！");
      errorMessages.append(15, "对不起，邮件分享每天限制20封，你今天已经分享完，请明天再来分享吧！");
      errorMessages.append(16, "对不起，该文件已经限制分享！");
      errorMessages.append(17, "文件分享超过限制");
      errorMessages.append(19, "验证码输入错误，请重试");
      errorMessages.append(20, "请求验证码失败，请重试");
      errorMessages.append(21, "未绑定手机或邮箱，没有权限私密分享");
      errorMessages.append(22, "被分享的文件无法重命名，移动等操作");
      errorMessages.append(30, "文件已存在");
      errorMessages.append(31, "文件保存失败");
      errorMessages.append(32, "你的空间不足了哟，赶紧购买空间吧");
      errorMessages.append(33, "操作的文件过多，请减少文件后重试");
      errorMessages.append(33, "一次支持操作999个，减点试试吧");
      errorMessages.append(40, "热门推荐失败");
      errorMessages.append(55, "操作关于频繁,请稍后再试");
      errorMessages.append(60, "群成员超过上限");
      errorMessages.append(62, "密码输入次数达到上限");
      errorMessages.append(64, "描述包含敏感词");
      errorMessages.append(66, "系统繁忙，请稍后再试");
      errorMessages.append(70, "你分享的文件中包含病毒或疑似病毒，为了你和他人的数据安全，换个文件分享吧");
      errorMessages.append(73, "创建群个数超过上限");
      errorMessages.append(80, "朋友虽好，可别贪多。明天再来搜吧");
      errorMessages.append(105, "创建链接失败，请重试");
      errorMessages.append(106, "文件读取失败，请刷新页面后重试");
      errorMessages.append(108, "文件名有敏感词，优化一下吧");
      errorMessages.append(110, "分享功能异常，次数超出限制，24小时后再试吧");
      errorMessages.append(111, "外链转存失败，请稍候重试");
      errorMessages.append(112, "邀请链接已失效");
      errorMessages.append(113, "该邀请链接无效");
      errorMessages.append(114, "任务不存在，请稍后再试");
      errorMessages.append(115, "该文件禁止分享");
      errorMessages.append(116, "分享不存在");
      errorMessages.append(117, "分享已经过期");
      errorMessages.append(621, "绑定手机可以提高帐号安全");

      errorMessages.append(2100, "用户都已经被添加过");
      errorMessages.append(2101, "你已达到创建2000群上限");
      errorMessages.append(2102, "群组不存在");
      errorMessages.append(2103, "你已退出该群或无法找到该用户");
      errorMessages.append(2107, "暂无操作权限");
      errorMessages.append(2110, "退出群组失败，请稍候重试");
      errorMessages.append(2113, "超出10个字的限制啦");
      errorMessages.append(2117, "好友超出限制了");
      errorMessages.append(2118, "已经是好友");
      errorMessages.append(2119, "群成员超过上限，请重新选择");
      errorMessages.append(2125, "消息长度不能超过2000个字符");
      errorMessages.append(2126, "文件名中含有敏感词");
      errorMessages.append(2131, "文件已经被删除");
      errorMessages.append(2133, "发送失败，请稍后再试");
      errorMessages.append(2135, "对方拒绝接收消息");
      errorMessages.append(2136, "你还不是对方好友无法发送");
      errorMessages.append(2137, "对方拒绝接收消息");
      errorMessages.append(2149, "操作分享超过上限了哦！");
      errorMessages.append(2150, "每分钟抽奖超过上限了哦！");
      errorMessages.append(2151, "啊哦，没钱了哦！");
      errorMessages.append(2152, "您还没有完成该任务哦！");
      errorMessages.append(2158, "今天建群达到上限了");
      errorMessages.append(2161, "文件中含有违规内容");

      errorMessages.append(9100, "你的帐号存在违规行为，已被冻结");
      errorMessages.append(9200, "你的帐号存在违规行为，已被冻结");
      errorMessages.append(9300, "你的帐号存在违规行为，该功能暂被冻结");
      errorMessages.append(9400, "你的帐号异常，需验证后才能使用该功能");
      errorMessages.append(9500, "您的帐号存在安全风险，已进入保护模式，请修改密码后使用");

      errorMessages.append(36000, "网络繁忙，请稍后再试");
      errorMessages.append(36001, "参数错误");
      errorMessages.append(36002, "appid错误");
      errorMessages.append(36003, "请刷新再试");
      errorMessages.append(36004, "请重新登录");
      errorMessages.append(36005, "用户未登录");
      errorMessages.append(36006, "用户未激活");
      errorMessages.append(36007, "用户未授权");
      errorMessages.append(36008, "用户不存在");
      errorMessages.append(36009, "用户空间不足");
      errorMessages.append(36010, "文件不存在");
      errorMessages.append(36012, "操作超时，请重试");
      errorMessages.append(36013, "同时下载的任务过多，不能下载");
      errorMessages.append(36014, "存储路径已使用");
      errorMessages.append(36016, "任务已删除");
      errorMessages.append(36017, "任务已完成");
      errorMessages.append(36018, "解析失败，种子文件损坏");
      errorMessages.append(36019, "任务正在处理中");
      errorMessages.append(36020, "任务地址不存在");
      errorMessages.append(36021, "普通用户最多同时下载1个任务哦！马上开通离线下载套餐，立即下载更多！");
      errorMessages.append(36022, "同时下载的任务过多，不能下载");
      errorMessages.append(36023, "普通用户每月只能离线下载5个任务哦！马上开通离线下载套餐，立即下载更多！");
      errorMessages.append(36024, "本月下载数已超限制");
      errorMessages.append(36025, "分享链接已失效");
      errorMessages.append(36026, "链接格式有误");
      errorMessages.append(36027, "链接格式有误");
      errorMessages.append(36028, "暂时无法找到相关种子信息");
      errorMessages.append(36031, "网络繁忙，请稍后再试");
      errorMessages.append(36032, "离线文件因含有违规内容被系统屏蔽无法下载");
    }
    // Unknown codes fall back to the number itself; for example 999 gives "错误码:999".
    String errorMessage = errorMessages.get(errorCode);
    if (errorMessage == null) {
      errorMessage = "错误码:" + errorCode;
    }
    return errorMessage;
  }
}
