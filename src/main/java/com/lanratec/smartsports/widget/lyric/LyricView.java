package com.lanratec.smartsports.widget.lyric;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.lanratec.smartsports.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the lines of an .lrc lyric around the one for the playing position, that one
 * highlighted.
 */
public class LyricView extends TextView {
    private static final String TAG = LyricView.class.getSimpleName();
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");
    /** Lines shown before and after the current one. */
    private static final int AROUND = 2;

    private final List<Line> mLines = new ArrayList<>();

    private static class Line implements Comparable<Line> {
        final long time;
        final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }

        @Override
        public int compareTo(Line other) {
            return Long.compare(time, other.time);
        }
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** Loads an .lrc file; without one, or with no timed lines in it, the view says so. */
    public void setLyric(String path, String title, Context context) {
        mLines.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String row;
            while ((row = reader.readLine()) != null) {
                Matcher matcher = TIME.matcher(row);
                int end = 0;
                List<Long> times = new ArrayList<>();
                while (matcher.find() && matcher.start() == end) {
                    times.add(Long.parseLong(matcher.group(1)) * 60000 + Math.round(Double.parseDouble(matcher.group(2)) * 1000));
                    end = matcher.end();
                }
                for (Long time : times) {
                    mLines.add(new Line(time, row.substring(end).trim()));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "no lyric for " + title + ": " + e.getMessage());
        }
        Collections.sort(mLines);
        if (mLines.isEmpty()) {
            setText(context.getString(R.string.no_lyric));
        } else {
            updateIndex(0);
        }
    }

    /**
     * Shows the line for the position.
     *
     * @return the milliseconds until the next line, 0 when there is none
     */
    public long updateIndex(long position) {
        if (mLines.isEmpty()) {
            return 0;
        }
        int index = -1;
        while (index + 1 < mLines.size() && mLines.get(index + 1).time <= position) {
            index++;
        }
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = Math.max(0, index - AROUND); i <= Math.min(mLines.size() - 1, index + AROUND); i++) {
            int start = text.length();
            text.append(mLines.get(i).text).append('\n');
            if (i == index) {
                text.setSpan(new ForegroundColorSpan(Color.rgb(21, 101, 192)), start, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
        return index + 1 < mLines.size() ? mLines.get(index + 1).time - position : 0;
    }
}
