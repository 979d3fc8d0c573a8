/*
 * Builds a colour dialog in code around one working colour value that the presets, sliders and
 * sample all read and write. setColor() pushes a colour into the four sliders and the sample,
 * while a user drag rebuilds the colour from the sliders instead. The parameters travel in the
 * fragment arguments and the working colour in the saved state, so recreation restores both. The
 * host activity hears about OK and every dismissal only if it implements
 * ColorPickerDialogListener.
 */
package com.zalnerio.tools.customviews.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Lets the user pick a colour: a row of common colours and one slider per channel (red, green,
 * blue, and transparency when asked), with a sample of the result. OK hands the colour to the
 * hosting activity, which implements ColorPickerDialogListener.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    /**
     * Only the RGB part of each preset is taken; the current alpha is kept.
     */
    private static final int[] PRESETS = {Color.BLACK, Color.WHITE, Color.RED, 0xffff9800,
            Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

    /**
     * Index 0 is alpha, 1 red, 2 green and 3 blue, each from 0 to 255.
     */
    private final SeekBar[] channels = new SeekBar[4];
    private View sample;
    private int color;

    /**
     * dialogId comes back in both listener calls, so one activity can tell several pickers apart;
     * a null title shows no title and a null okButtonText uses the system OK text.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
                                                        int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("ok", okButtonText);
        args.putInt("color", initialColor);
        args.putBoolean("alpha", showAlphaSlider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // After recreation a saved colour wins over the initial one.
        color = savedInstanceState != null ? savedInstanceState.getInt("color") : args.getInt("color");
        if (!args.getBoolean("alpha")) {
            // Without the alpha slider the colour is forced opaque, e.g. 0x00123456 becomes
            // 0xff123456, because the user could not change the transparency back.
            color |= 0xff000000;
        }
        Activity activity = getActivity();
        // 16dp in pixels; the sample is 3 of these high and each swatch 2.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);

        sample = new View(activity);
        layout.addView(sample, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));

        LinearLayout presets = new LinearLayout(activity);
        for (final int preset : PRESETS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(preset);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the current alpha: with alpha 0x80, picking Color.RED gives
                    // 0x80ff0000.
                    setColor((color & 0xff000000) | (preset & 0x00ffffff));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 2 * pad, 1f);
            lp.setMargins(2, pad / 2, 2, pad / 2);
            presets.addView(swatch, lp);
        }
        layout.addView(presets);

        // Channels in ARGB order: alpha, red, green, blue.
        for (int i = 0; i < 4; i++) {
            channels[i] = new SeekBar(activity);
            channels[i].setMax(255);
            // The alpha bar is always created and kept in step by setColor but is only shown when
            // asked for; when hidden it holds 255 because the colour was forced opaque above.
            if (i > 0 || args.getBoolean("alpha")) {
                layout.addView(channels[i]);
            }
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags rebuild the colour; setColor's own setProgress calls arrive
                    // with fromUser false, so updating one bar at a time never mixes a new channel
                    // with the old ones.
                    if (fromUser) {
                        color = Color.argb(channels[0].getProgress(), channels[1].getProgress(),
                                channels[2].getProgress(), channels[3].getProgress());
                        sample.setBackgroundColor(color);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Must run after all four bars exist, since setColor writes to each of them and to the
        // sample.
        setColor(color);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layout)
                .setPositiveButton(args.getString("ok") != null ? args.getString("ok") : getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK reports the colour only to an activity that implements the
                                // listener; Cancel reports nothing here.
                                if (getActivity() instanceof ColorPickerDialogListener) {
                                    ((ColorPickerDialogListener) getActivity()).onColorSelected(args.getInt("id"), color);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null);
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        }
        return builder.create();
    }

    private void setColor(int newColor) {
        color = newColor;
        channels[0].setProgress(Color.alpha(color));
        channels[1].setProgress(Color.red(color));
        channels[2].setProgress(Color.green(color));
        channels[3].setProgress(Color.blue(color));
        sample.setBackgroundColor(color);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the working colour so a picked but unconfirmed colour survives recreation.
        outState.putInt("color", color);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal alike, whether after OK, Cancel or back.
        if (getActivity() instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
        }
    }
}
