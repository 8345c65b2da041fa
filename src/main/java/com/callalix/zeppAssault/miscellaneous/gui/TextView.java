/*
 * Draws a text label over a filled background taken from `View`. The label is placed centred,
 * left-padded or right-padded, and centred vertically in the box. `setText` and `setFontScale`
 * keep a GlyphLayout measured with the current font scale, and `render` uses that layout to place
 * the label. Each instance owns its own font and disposes it together with the parent's renderer.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class TextView extends View {
    private GlyphLayout layout;
    private BitmapFont font = getDefaultFont();
    private boolean isTextLeft = false;
    private boolean isTextRight = false;
    private boolean isTextCentered = true;
    private float textPadding = 0;
    private String text = "";

    public TextView(Color color, float x, float y, float width, float height) {
        super(color, x, y, width, height);
    }

    /**
     * With zero width and height the label is centred on the point (x, y). For example, at x=200
     * with text 80 wide, it starts at x=160.
     */
    public TextView(String text, float x, float y) {
        super(new Color(0, 0, 0, 1), x, y, 0, 0);
        setText(text);
    }

    public TextView(String text, float x, float y, float width, float height) {
        super(new Color(0, 0, 0, 1), x, y, width, height);
        setText(text);
    }

    public void setTextCentered() {
        isTextCentered = true;
        isTextLeft = false;
        isTextRight = false;
    }

    public void setTextLeft(float padding) {
        textPadding = padding;
        isTextCentered = false;
        isTextLeft = true;
        isTextRight = false;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (font != null)
            font.dispose();
    }

    @Override
    public void render(SpriteBatch batch) {
        if (!isVisible)
            return;

        // The shape renderer cannot draw while the batch is active, so the batch is paused and
        // resumed around the fill.
        batch.end();
        if (!isMatrixSet) {
            renderer.setProjectionMatrix(batch.getProjectionMatrix());
            isMatrixSet = true;
        }

        // Only a colour that is not fully opaque gets a fill. The black, opaque default of the
        // text constructors therefore draws no box.
        if (color.a != 1) {
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            renderer.rect(position.x, position.y, size.x, size.y);
            renderer.end();
        }

        batch.begin();
        // text is "" until setText is given a non-null text. setText(null) stores "".
        if (text != null && !text.isEmpty()) {
            float ypos = position.y + (size.y + layout.height) / 2;
            float xpos;

            if (isTextCentered)
                xpos = position.x + (size.x - layout.width) / 2;
            else if (isTextLeft)
                xpos = position.x + textPadding;
            else if (isTextRight)
                xpos = position.x + size.x - layout.width - textPadding;
            else
                xpos = position.x + textPadding;

            font.draw(batch, layout, xpos, ypos);
        }
    }

    public void setText(String text) {
        if (text != null) {
            this.text = text;
            if (layout == null)
                layout = new GlyphLayout(font, this.text);
            else
                layout.setText(font, text);
        } else
            this.text = "";
    }

    public void setFontScale(float scale) {
        font.getData().setScale(scale);

        if (layout == null)
            layout = new GlyphLayout(font, text);
        else
            layout.setText(font, text);
    }

    /**
     * Clears both other modes so that only the right-alignment branch in `render` applies.
     */
    public void setTextRight(int padding) {
        isTextCentered = false;
        isTextLeft = false;
        isTextRight = true;
        textPadding = padding;
    }
}
