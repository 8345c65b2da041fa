// Draws the offscreen frame: the quad is given in clip space (-1 to 1), so the batch's
// projection is not applied. v_screen is the fragment's place on the screen, 0 to 1 with y up.
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;

varying vec4 v_color;
varying vec2 v_texCoords;
varying vec2 v_screen;

void main() {
    v_color = a_color;
    v_texCoords = a_texCoord0;
    v_screen = a_position.xy * 0.5 + 0.5;
    gl_Position = vec4(a_position.xy, 0.0, 1.0);
}
