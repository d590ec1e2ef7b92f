/*
 * Asks for the second-factor code and returns it to the caller as the "code" extra with RESULT_OK.
 * The info text includes the phone number when the "number" extra is present and otherwise shows
 * the auth_2fa_app text. Leaving through the toolbar arrow finishes without setting a result, so
 * the caller receives RESULT_CANCELED.
 */
package ru.landaria.player.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class VkValidationActivity extends BaseActivity {
    EditText codeInput;
    TextView retryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFF3C5F87);
        }
        setContentView(R.layout.activity_validation_vk);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.security_check_title);
        toolbar.setTitleTextColor(Color.WHITE);
        Drawable arrowBack = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back_queue, getTheme());
        // mutate gives this drawable its own state, so the white tint does not spread to other
        // users of the same resource; the input background below is tinted the same way.
        arrowBack.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(arrowBack);
        toolbar.setContentInsetsRelative(ResourceUtils.dpToPx(20), ResourceUtils.dpToPx(20));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setBackgroundColor(0xFF5281B9);

        codeInput = (EditText) findViewById(R.id.edit_text);
        codeInput.getBackground().mutate().setColorFilter(0xFF5793D9, PorterDuff.Mode.SRC_ATOP);
        // Every editor action is consumed and nothing is submitted, so the keyboard's action key
        // does not send the code.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });
        retryView = (TextView) findViewById(R.id.auth_2fa_retry);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
        TextView text2 = (TextView) findViewById(R.id.text_info_2);
        String number = getIntent().getStringExtra("number");
        if (number != null) {
            text2.setText(getString(R.string.auth_2fa_sms, number));
        } else {
            text2.setText(R.string.auth_2fa_app);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bar_validate_vk, menu);
        return true;
    }

    /**
     * The input is returned as typed, so an empty code is returned too.
     */
    final void submitCode() {
        AppLog.logInfo("VkValidationActivity code submitted");
        setResult(RESULT_OK, new Intent().putExtra("code", codeInput.getText().toString()));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The itemPlayAll entry of bar_validate_vk is the submit action; every other item goes to
        // the base class.
        if (item.getItemId() == R.id.itemPlayAll) {
            submitCode();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
