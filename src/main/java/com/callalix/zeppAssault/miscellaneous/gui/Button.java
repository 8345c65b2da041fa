/*
 * Draws a rectangular UI button in layers during a SpriteBatch pass: an optional background
 * texture, an optional filled colour, a label, a bottom-up progress overlay, a red diagonal
 * strike-through and an attention image, in that order. Each ShapeRenderer layer pauses the batch,
 * draws, then resumes it. `percent` and `drawStrikeThrough` together decide `isReady()`. The
 * button owns its font, its shape renderers and the texture passed to it, and `dispose()` releases
 * all of them.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class Button extends UIElement {
    /**
     * Created once and shared by every button; `dispose()` does not release it.
     */
    private static Texture attentionTexture = new Texture("single_imgs/btn_attention.png");
    private GlyphLayout layout;
    public boolean drawStrikeThrough = false;
    private BitmapFont font = getDefaultFont();
    private Color loadingOverviewColor = new Color(0, 0, 0, 0.5f);
    /**
     * -1 means no progress has been set. `setPercent` only stores values in [0, 1], so once it is
     * called the overlay can be hidden with 0 but the value never returns to -1.
     */
    private float percent = -1;
    /**
     * These flags make each renderer copy the batch's projection matrix only on its first render,
     * so later changes to the batch projection are not picked up.
     */
    private boolean isProgressMatrixSet = false;
    private boolean isStrikeThroughMatrixSet = false;
    private String text = "";
    private boolean isTextCentered = true;
    private float textPadding = 0;
    private boolean isRectMatrixSet = false;
    private float yTextOffset = 0;
    private boolean drawTextBehindProgress = false;
    private boolean isGetAttention = false;
    private Color color;
    private ShapeRenderer progress;
    private ShapeRenderer strikeThrough;
    private ShapeRenderer rect;
    private Texture texture;

    public Button(Color color, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.color = color;

        progress = new ShapeRenderer();
        strikeThrough = new ShapeRenderer();
        rect = new ShapeRenderer();

        progress.setColor(loadingOverviewColor);
        strikeThrough.setColor(Color.RED);
        rect.setColor(color);
    }

    /**
     * Texture buttons start with no colour and no `rect` renderer. `setColor` creates one if a
     * colour is added later.
     */
    public Button(Texture texture, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.texture = texture;

        progress = new ShapeRenderer();
        strikeThrough = new ShapeRenderer();

        progress.setColor(loadingOverviewColor);
        strikeThrough.setColor(Color.RED);
    }

    public void setGetAttention(boolean getAttention) {
        isGetAttention = getAttention;
    }

    /**
     * Passing null hides the colour fill but keeps any existing renderer for later reuse.
     */
    public void setColor(Color color) {
        if (rect == null && color != null)
            rect = new ShapeRenderer();

        this.color = color;

        if (color != null)
            rect.setColor(color);
    }

    public void setTextCentered() {
        isTextCentered = true;
        yTextOffset = 0;
    }

    public void setTextLeft(float padding) {
        textPadding = padding;
        isTextCentered = false;
    }

    /**
     * The layout is measured with the font's current scale. Call `setFontScale` before `setText`,
     * or after it, since that method remeasures the text.
     */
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
     * Clamps the value. For example, 1.7 becomes 1 (full-height overlay), and -0.2 becomes 0 (no
     * overlay).
     */
    public void setPercent(float percent) {
        if (percent > 1)
            percent = 1;
        else if (percent < 0)
            percent = 0;

        this.percent = percent;
    }

    /**
     * The texture given to the constructor is disposed here too, so a texture shared with other
     * buttons becomes unusable to them.
     */
    @Override
    public void dispose() {
        if (texture != null)
            texture.dispose();
        if (font != null)
            font.dispose();
        if (progress != null)
            progress.dispose();
        if (strikeThrough != null)
            strikeThrough.dispose();
        if (rect != null)
            rect.dispose();
    }

    @Override
    public void render(SpriteBatch batch) {
        if (!isVisible)
            return;

        if (texture != null)
            batch.draw(texture, position.x, position.y, size.x, size.y);

        if (color != null && rect != null) {
            batch.end();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            if (!isRectMatrixSet) {
                rect.setProjectionMatrix(batch.getProjectionMatrix());
                isRectMatrixSet = true;
            }

            rect.begin(ShapeRenderer.ShapeType.Filled);
            rect.rect(position.x, position.y, size.x, size.y);
            rect.end();

            batch.begin();
        }

        // When text is drawn before the progress overlay, the semi-transparent overlay dims it.
        // Otherwise the text stays on top.
        if (drawTextBehindProgress)
            drawText(batch);

        if (percent > 0) {
            batch.end();

            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            if (!isProgressMatrixSet) {
                progress.setProjectionMatrix(batch.getProjectionMatrix());
                isProgressMatrixSet = true;
            }

            progress.begin(ShapeRenderer.ShapeType.Filled);
            // Fills from the bottom edge upward. For example, with height 80 and percent 0.25 the
            // overlay covers the lowest 20 units.
            progress.rect(position.x, position.y, size.x, size.y * percent);
            progress.end();

            batch.begin();
        }

        if (!drawTextBehindProgress)
            drawText(batch);

        if (drawStrikeThrough) {
            batch.end();

            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            if (!isStrikeThroughMatrixSet) {
                strikeThrough.setProjectionMatrix(batch.getProjectionMatrix());
                isStrikeThroughMatrixSet = true;
            }

            strikeThrough.begin(ShapeRenderer.ShapeType.Filled);
            // Draws a diagonal from the bottom-left corner to the top-right corner. `cpy()` keeps
            // `position` itself unchanged.
            strikeThrough.line(position, position.cpy().add(size));
            strikeThrough.end();

            batch.begin();
        }

        if (isGetAttention)
            batch.draw(attentionTexture, position.x, position.y, size.x, size.y);
    }

    private void drawText(SpriteBatch batch) {
        // `layout` stays null until `setText(non-null)` or `setFontScale` runs. An empty `text`
        // skips this block, so no null layout is read.
        if (text != null && !text.isEmpty()) {
            // `font.draw` places text by its top edge, so adding the layout height centres it
            // vertically. For example, y=100, height 60 and text height 20 give ypos 140.
            // `setTextBottom` lowers it by `yTextOffset`.
            float ypos = position.y + (size.y + layout.height) / 2 - yTextOffset;
            float xpos;

            if (isTextCentered)
                xpos = position.x + (size.x - layout.width) / 2;
            else
                xpos = position.x + textPadding;

            font.draw(batch, layout, xpos, ypos);
        }
    }

    public Color getLoadingOverviewColor() {
        return loadingOverviewColor;
    }

    public void setLoadingOverviewColor(Color loadingOverviewColor) {
        this.loadingOverviewColor = loadingOverviewColor;
        progress.setColor(loadingOverviewColor);
    }

    public void setDrawStrikeThrough(boolean drawStrikeThrough) {
        this.drawStrikeThrough = drawStrikeThrough;
    }

    public void setTextBottom() {
        // Computed from the height at the time of the call. For example, height 60 gives an offset
        // of 24, so the text from the example above drops to 116. `setTextCentered` resets the
        // offset to 0.
        yTextOffset = size.y * 0.4f;
    }

    public void drawTextBehindProgress(boolean behind) {
        drawTextBehindProgress = behind;
    }

    /**
     * Returns true if the button is not struck through and shows no
     * progress overlay
     */
    public boolean isReady() {
        // The default -1 also counts as no progress here.
        return !drawStrikeThrough && percent <= 0.001f;
    }
}
