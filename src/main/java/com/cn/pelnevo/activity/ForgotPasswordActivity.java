/*
 * Asks the server to recover a password for a username or email. It posts {"usernameOrEmail":
 * value} as JSON to the URL in retrievepassword_url and reacts to the reply's "flag": "1" shows
 * SuccessDialog, while "-3" and "-4" toast the server's msg. A request failure toasts a fixed
 * network message. The dialog's button, the cancel button and Back all leave through finishAll.
 */
package com.cn.pelnevo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.dialog.SuccessDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends FragmentActivity {

    private EditText forgotUserInformationEditText;

    /**
     * A single instance for the activity's lifetime; the isAdded check in reset depends on it
     * being the same object.
     */
    private SuccessDialog dialog = new SuccessDialog();

    private final String TAG = this.getClass().getSimpleName();
    private DomainBeanNetworkEngineSingleton.NetRequestIndex index = new DomainBeanNetworkEngineSingleton.NetRequestIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forgot_password_activity);

        forgotUserInformationEditText = findViewById(R.id.forgotUserInformationEditText);


        findViewById(R.id.forgotButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                reset();
            }
        });

        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAll();
            }
        });

        findViewById(R.id.forgotCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAll();
            }
        });

    }

    /**
     * Input is trimmed first, so whitespace alone counts as empty and only toasts, with no request
     * sent. The body is the JSON text encoded as UTF-8, with a JSON content-type header.
     */
    private void reset() {
        HttpUtils http = new HttpUtils();
        String userInformation = forgotUserInformationEditText.getText().toString().trim();
        if (TextUtils.isEmpty(userInformation)) {
            Toast.makeText(this, "请输入用户名或邮箱。", Toast.LENGTH_SHORT).show();
        } else {

            RequestParams params = new RequestParams();
            //设置请求头
            params.addHeader("content-type", "application/json");

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("usernameOrEmail", userInformation);
                params.setBodyEntity(new StringEntity(jsonObject.toString(), "utf-8"));
                http.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.retrievepassword_url),
                        params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                LogUtils.d("Goto Retrieve password  success method");
                                String retrievePasswordResultJSonString = responseInfo.result;
                                LogUtils.d(retrievePasswordResultJSonString);
                                JSONObject jsonObjectRetrievePassword = null;
                                try {
                                    jsonObjectRetrievePassword = new JSONObject(retrievePasswordResultJSonString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A reply that is not valid JSON is printed and dropped, and the
                                // user sees nothing.
                                if (jsonObjectRetrievePassword == null) {
                                    return;
                                }
                                // optString gives "" for a missing key, so a reply without a flag,
                                // or with any other flag value, matches no branch and shows
                                // nothing.
                                String flag = jsonObjectRetrievePassword.optString("flag");
                                String msg = jsonObjectRetrievePassword.optString("msg");
                                if ("1".equals(flag)) {
                                    // The dialog is shown once, and not once the screen is closing. A
                                    // reply that comes while the screen is stopped still adds it, so the
                                    // user sees it on coming back.
                                    if (!dialog.isAdded() && !isFinishing()) {
                                        getSupportFragmentManager().beginTransaction()
                                                .add(dialog, SuccessDialog.class.getSimpleName()).commitAllowingStateLoss();
                                        // Runs the add at once, so isAdded is already true if a
                                        // second success reply arrives right after.
                                        getSupportFragmentManager().executePendingTransactions();
                                    }
                                } else if ("-3".equals(flag)) {
                                    DebugLog.e(TAG, "Goto Retrieve password failure method : " + msg);
                                    Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else if ("-4".equals(flag)) {
                                    DebugLog.e(TAG, "Goto Retrieve password failure method: " + msg);
                                    Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                DebugLog.e(TAG, "Goto Retrieve password failure method : " + msg);
                                // The library's msg is only logged; the user sees a fixed message.
                                Toast.makeText(ForgotPasswordActivity.this, "当前网络异常!", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses the dialog only while it is visible; the activity finishes in every case.
     */
    private void finishAll() {
        if (dialog.isVisible()) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is consumed and goes through the same exit as the cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAll();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    public void hideKeyboard() {
        // peekDecorView returns null before the window's decor exists; in that case nothing is
        // hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
