/*
 * Receives callbacks from an iText content parser and grows one rectangle around the ascent and
 * descent lines of every text chunk, giving the bounding box of the page's text. For each
 * non-empty chunk it also records the y of its ascent and descent lines, skipping a value that
 * lies within 2 units of the last one recorded. The getters read that box and are only usable once
 * hasText is true, because the rectangle stays null until the first chunk.
 */
package com.lorvivio.android.voicereading.util;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.List;

public class PdfMarginFinder implements RenderListener {
    private Rectangle2D.Float textRectangle = null;

    public boolean hasText = false;
    public List<Float> ascentLines = new ArrayList<Float>();
    public List<Float> descentLines = new ArrayList<Float>();
    
    @Override
    public void renderText(TextRenderInfo renderInfo) {
        if (textRectangle == null) {
            hasText = true;
            // The first chunk seeds the box from its descent line, and later chunks are joined
            // into it.
            textRectangle = renderInfo.getDescentLine().getBoundingRectange();
        } else
            textRectangle.add(renderInfo.getDescentLine().getBoundingRectange());
        // Adding the ascent line stretches the box up to the top of the glyphs.
        textRectangle.add(renderInfo.getAscentLine().getBoundingRectange());
        
        // record a new line only when it differs from the last one by more than eps
        float eps = 2.0f;
        // Empty chunks still widen the box but add no line positions.
        if (renderInfo.getText().length() > 0) {
            float y = renderInfo.getAscentLine().getBoundingRectange().y;
            if (ascentLines.size() == 0)
                ascentLines.add(y);
            else {
                float yy = ascentLines.get(ascentLines.size() - 1);
                // Only the last recorded value is checked: after 700, a y of 701.5 is skipped and
                // 702 is added, and a return to an earlier line is recorded again.
                if (!(y > yy - eps && y < yy + eps))
                    ascentLines.add(y);
            }

            y = renderInfo.getDescentLine().getBoundingRectange().y;
            if (descentLines.size() == 0)
                descentLines.add(y);
            else {
                float yy = descentLines.get(descentLines.size() - 1);
                if (!(y > yy - eps && y < yy + eps))
                    descentLines.add(y);
            }
        }

    }

    /**
     * Block boundaries and images do not affect the box.
     */
    @Override
    public void beginTextBlock() {
    }
    
    @Override
    public void endTextBlock() {
    }

    @Override
    public void renderImage(ImageRenderInfo renderInfo) {
    }

    public float getLlx() {
        return textRectangle.x;
    }

    public float getLly() {
        return textRectangle.y;
    }

    public float getUrx() {
        return textRectangle.x + textRectangle.width;
    }

    public float getUry() {
        return textRectangle.y + textRectangle.height;
    }
    
    public float getWidth() {
        return textRectangle.width;
    }

    public float getHeight() {
        return textRectangle.height;
    }
    
}
