/*
 * Draws a round badge: the fill comes from ShapeDrawable's oval, and a border stroke plus centred
 * content are painted on top in draw(). The Builder gathers style settings through IConfigBuilder.
 * endConfig() switches to IShapeBuilder, whose buildRound overload fixes the content and fill
 * colour. The constructor copies every builder value into its own fields and paints, so later
 * builder calls never change a drawable already built.
 */
package io.tornebex.tornebex.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round badge: a filled circle with an optional border, and in its middle either a short text
 * (initials) or a smaller drawable (an icon). Built with builder().beginConfig()...endConfig().
 */
public class TextDrawable extends ShapeDrawable {

    /**
     * Only the colour, alignment and typeface are fixed here; the text size is set anew on every
     * draw, because it may depend on the current bounds.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final Drawable icon;
    private final int borderThickness;
    private final int fontSize;

    /**
     * One of text and icon is always null, depending on which buildRound overload ran; if both are
     * null, only the circle and border are drawn.
     */
    private TextDrawable(Builder builder, String text, Drawable icon, int color) {
        super(new OvalShape());
        this.text = text;
        this.icon = icon;
        borderThickness = builder.borderThickness;
        fontSize = builder.fontSize;
        // This is ShapeDrawable's own paint, which super.draw uses to fill the oval.
        getPaint().setColor(color);

        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        borderPaint.setColor(builder.borderColor);
        // A stroke is centred on its path, so half of it would fall outside the bounds unless draw
        // insets the oval.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
    }

    /**
     * Each call makes a fresh Builder, so settings never carry over from one badge to the next.
     */
    public static IConfigBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            // Thickness 4 on bounds 0..100 draws the oval at 2..98, so the stroke covers exactly
            // 0..100.
            float inset = borderThickness / 2f;
            canvas.drawOval(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset, borderPaint);
        }
        // Text takes precedence over an icon, and an empty string still skips the icon.
        if (text != null) {
            // With fontSize unset (-1) or 0, the size is half the shorter side: bounds 80x60 give
            // 30px.
            textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
            // ascent is negative and descent positive, so this lowers the baseline until the
            // glyphs sit centred; with ascent -28 and descent 7, y is the centre plus 10.5.
            float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, r.exactCenterX(), y, textPaint);
        } else if (icon != null) {
            // The icon fills a centred box half the bounds' size; integer halving means a width of
            // 101 gives w=50 and a 50px-wide box.
            int w = r.width() / 2;
            int h = r.height() / 2;
            icon.setBounds(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() + w / 2, r.centerY() + h / 2);
            icon.draw(canvas);
        }
    }

    public interface IConfigBuilder {
        IConfigBuilder withBorder(int thickness);
        IConfigBuilder textColor(int color);
        IConfigBuilder borderColor(int color);
        IConfigBuilder fontSize(int size);
        IConfigBuilder bold();
        IConfigBuilder beginConfig();
        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        TextDrawable buildRound(String text, int color);
        TextDrawable buildRound(Drawable icon, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {
        private int borderThickness;
        /**
         * Opaque white in ARGB.
         */
        private int textColor = 0xFFFFFFFF;
        /**
         * 0 is fully transparent, so a border set without borderColor is invisible.
         */
        private int borderColor;
        /**
         * -1 means no fixed size, so draw derives the size from the bounds.
         */
        private int fontSize = -1;
        private boolean bold;

        public IConfigBuilder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        public IConfigBuilder textColor(int color) {
            textColor = color;
            return this;
        }

        public IConfigBuilder borderColor(int color) {
            borderColor = color;
            return this;
        }

        public IConfigBuilder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public IConfigBuilder bold() {
            bold = true;
            return this;
        }

        /**
         * beginConfig and endConfig return the same object; they only change the interface type,
         * so the build calls can come only after configuration.
         */
        public IConfigBuilder beginConfig() {
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, null, color);
        }

        public TextDrawable buildRound(Drawable icon, int color) {
            return new TextDrawable(this, null, icon, color);
        }
    }
}
