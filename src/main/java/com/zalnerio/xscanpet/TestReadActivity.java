/*
 * Builds a scrolling screen in code from the launching intent's extras. The scanned contents
 * appear in large selectable text, followed by one line for each non-empty format, type and
 * metadata extra, then two equal-width buttons. Each button sets its result code and finishes, so
 * the caller's onActivityResult decides what happens next.
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows what a test scan read: the contents, then format, type and metadata when known. "Scan
 * again" answers 10 and "Close" answers 11 (the scanner closes too); Back answers RESULT_CANCELED.
 */
public class TestReadActivity extends AppCompatActivity {

	public static final int RESULT_SCAN_AGAIN = 10;
	public static final int RESULT_CLOSE = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// 16 dp converted to pixels, used as padding around the content and above the button row.
		int pad = AppConfig.dp2pixels(16, this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView contents = new TextView(this);
		contents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		contents.setTextIsSelectable(true);
		contents.setText(intent.getStringExtra("barcode_contents"));
		layout.addView(contents);
		addLine(layout, R.string.test_read_format, intent.getStringExtra("barcode_format"));
		addLine(layout, R.string.test_read_type, intent.getStringExtra("barcode_type"));
		// Label 0 makes addLine show the metadata text as it is, with no format string around it.
		addLine(layout, 0, intent.getStringExtra("barcode_metadata"));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setPadding(0, pad, 0, 0);
		addButton(buttons, R.string.test_read_scan_again, RESULT_SCAN_AGAIN);
		addButton(buttons, R.string.test_read_close, RESULT_CLOSE);
		layout.addView(buttons);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	/** A line with the value, put into the label's format when there is one (label 0: the value alone). */
	private void addLine(LinearLayout layout, int label, String value) {
		// A null or empty extra adds no line, so an absent field leaves no blank row.
		if (value != null && value.length() > 0) {
			TextView line = new TextView(this);
			line.setText(label == 0 ? value : getString(label, value));
			layout.addView(line);
		}
	}

	private void addButton(LinearLayout buttons, int label, final int resultCode) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
		// Width 0 with weight 1 splits the row equally between the two buttons, whatever the
		// length of their labels.
		buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}
}
