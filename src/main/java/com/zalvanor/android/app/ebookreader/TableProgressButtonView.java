/*
 * A vertical LinearLayout with an image above a label, whose image and visibility follow a numeric
 * status code given to setStatus. Both constructors build the two children in code through init.
 * The image is sized from ShowConstant.displayWidth and the label from EbookActivity.width and
 * height. The public id and mode fields are only stored for callers, and this class never reads
 * them.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvanor.android.view.ShowConstant;

public class TableProgressButtonView extends LinearLayout {

    private ImageView imageView = null;

    private TextView textView = null;

    private int status;

    public String ebookId = null;

    public String originalBookId = null;

    public int extendNameType = 0;

    public byte listOrGrid = 0x01;

    public TableProgressButtonView(Context context) {
        super(context);
        init(null);
    }

    public TableProgressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * attrs is accepted but not read, so both constructors produce the same two children.
     */
    private void init(AttributeSet attrs) {

        setOrientation(LinearLayout.VERTICAL);

        imageView = new ImageView(getContext());
        addView(imageView);

        imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(ShowConstant.displayWidth * 0.1656f),
                                                                (int)(ShowConstant.displayWidth * 0.1f)));

        textView = new TextView(getContext());
        addView(textView);

        textView.setLayoutParams(new LinearLayout.LayoutParams((int)(EbookActivity.width * 0.09375f),
                                                               (int)(EbookActivity.height * 0.05625f)));
        textView.setTextSize(11);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(android.view.Gravity.CENTER);

    }

    /**
     * Status -1 and 0 show "wait", 1 and 6 show "stop", 5 shows "start", and 2 hides both views.
     * Any other value is still stored but leaves the views as they were.
     */
    public void setStatus(int status) {
        try {
            // Stored before any view change, so getStatus returns the new value even if a later
            // call throws and the catch swallows it.
            this.status = status;

            if (status == -1) {
                this.imageView.setVisibility(VISIBLE);
                this.imageView.setImageResource(RResource.getDrawable("wait"));
                textView.setVisibility(VISIBLE);
            }

            if (status == 0) {
                this.imageView.setVisibility(VISIBLE);
                this.imageView.setImageResource(RResource.getDrawable("wait"));
                textView.setVisibility(VISIBLE);
            }

            if (status == 1) {
                this.imageView.setVisibility(VISIBLE);
                this.imageView.setImageResource(RResource.getDrawable("stop"));
                textView.setVisibility(VISIBLE);
            }

            if (status == 2) {
                this.imageView.setVisibility(GONE);
                textView.setVisibility(GONE);
            }

            if (status == 5) {
                this.imageView.setVisibility(VISIBLE);
                textView.setVisibility(VISIBLE);
                this.imageView.setImageResource(RResource.getDrawable("start"));

            }

            if (status == 6) {
                this.imageView.setVisibility(VISIBLE);
                this.imageView.setImageResource(RResource.getDrawable("stop"));
                textView.setVisibility(VISIBLE);
            }

            // postInvalidate requests a redraw and may be called from a thread other than the UI
            // thread.
            this.imageView.postInvalidate();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return this.status;
    }
}
