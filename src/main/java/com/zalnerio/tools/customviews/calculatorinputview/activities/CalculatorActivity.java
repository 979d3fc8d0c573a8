/*
 * Builds a calculator screen in code and keeps the typed expression as one string that every key
 * edits and the display mirrors. Each key passes its label to key(), which edits the string. Both
 * = and OK go through evaluate(), which replaces the string with its result or turns the display
 * red. Only OK writes the result and the field id into the shared AppConfig fields and finishes
 * with RESULT_VALUE.
 */
package com.zalnerio.tools.customviews.calculatorinputview.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.xscanpet.AppConfig;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.math.BigDecimal;

/**
 * A calculator for a numeric field of the item form. It starts with the field's value (extra
 * "action"); OK works the expression out and answers -88 with the number in AppConfig.barcode and
 * the field's view id (extra "action1") in AppConfig.id. Back answers nothing and leaves
 * AppConfig.id at -1.
 */
public class CalculatorActivity extends AppCompatActivity {

    /**
     * Result code the caller checks; the value itself travels in AppConfig.barcode, not in an
     * Intent.
     */
    public static final int RESULT_VALUE = -88;

    private static final String[][] KEYS = {
            {"7", "8", "9", "/"},
            {"4", "5", "6", "*"},
            {"1", "2", "3", "-"},
            {"0", ".", "=", "+"},
            {"C", "(", ")", "\u2190"}};

    private TextView display;
    private ColorStateList textColors;
    /**
     * Never empty: onCreate, C and backspace all fall back to "0".
     */
    private String expression;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so a caller reading AppConfig.id after Back sees -1 rather than an older
        // field id.
        AppConfig.id = -1;

        // A saved expression wins over the extra, so rotating keeps what was typed.
        expression = savedInstanceState != null ? savedInstanceState.getString("expression")
                : getIntent().getStringExtra("action");
        if (expression == null || expression.trim().length() == 0) {
            expression = "0";
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        display = new TextView(this);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        display.setPadding(pad, pad, pad, pad);
        // Kept so show(true) can undo the red error colour.
        textColors = display.getTextColors();
        // Weights: the display has 1.5 and the five key rows and OK have 1 each, so the display
        // takes 1.5 of 7.5, a fifth of the height.
        layout.addView(display, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f));

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key(((Button) v).getText().toString());
            }
        };
        for (String[] keyRow : KEYS) {
            LinearLayout row = new LinearLayout(this);
            for (String k : keyRow) {
                Button b = new Button(this);
                b.setText(k);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                b.setOnClickListener(keyListener);
                row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }
            layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = evaluate();
                if (value != null) {
                    AppConfig.id = getIntent().getIntExtra("action1", -1);
                    AppConfig.barcode = value;
                    setResult(RESULT_VALUE);
                    finish();
                }
            }
        });
        layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        show(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("expression", expression);
    }

    private void key(String k) {
        if (k.equals("=")) {
            evaluate();
            return;
        } else if (k.equals("C")) {
            expression = "0";
        } else if (k.equals("\u2190")) {
            // Backspace, e.g. "12" becomes "1"; a single character becomes "0" instead of empty
            // text.
            expression = expression.length() > 1 ? expression.substring(0, expression.length() - 1) : "0";
        } else if (expression.equals("0") && !k.equals(".") && "+-*/)".indexOf(k) < 0) {
            // A digit or a bracket replaces the starting 0.
            expression = k;
        } else {
            // Operators and "." typed after the starting 0 are appended, so "-" gives "0-" and "."
            // gives "0.".
            expression = expression + k;
        }
        show(true);
    }

    /** The expression worked out as plain decimal text, or null (and a red display) when it has no value. */
    private String evaluate() {
        try {
            // Malformed text makes the library throw a runtime exception, which is caught below.
            double v = new ExpressionBuilder(expression).build().evaluate();
            // NaN and infinite results are reported as errors, the same way as a parse failure.
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                throw new ArithmeticException();
            }
            // BigDecimal avoids the double's exponent form: 2*5 gives 10.0, stripTrailingZeros
            // makes 1E+1 and toPlainString prints "10".
            String value = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
            // The result becomes the new expression, so further keys continue from it.
            expression = value;
            show(true);
            return value;
        } catch (RuntimeException e) {
            // The text is left as typed so the user can correct it.
            show(false);
            return null;
        }
    }

    private void show(boolean valid) {
        display.setText(expression);
        if (valid) {
            display.setTextColor(textColors);
        } else {
            display.setTextColor(Color.RED);
        }
    }
}
